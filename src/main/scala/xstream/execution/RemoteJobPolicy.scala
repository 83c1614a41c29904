package xstream.execution

import java.nio.charset.StandardCharsets

/** Limits on job YAML accepted from the network: size only; structure is checked by Jobs.parse. */
object RemoteJobPolicy:
  def validateYaml(yaml: String): Unit =
    require(yaml != null && yaml.getBytes(StandardCharsets.UTF_8).length <= (1 << 20), "job YAML exceeds 1 MiB")
