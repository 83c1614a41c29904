// Starts the stand-ins for the hosts that are not on this machine, for trying the node by hand:
// the Docker Engine API stand-in on 127.0.0.1:2375 knowing the example operator images, and the
// operator library serving examples/operators on 127.0.0.1:8900.
package stubs

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*

object StandIns:
  def main(args: Array[String]): Unit =
    val library = Path.of(args.headOption.getOrElse("examples/operators"))
    val images = Files.walk(library).iterator.asScala.filter(_.toString.endsWith(".json"))
      .map(p => xstream.data.Data.mapper.readTree(p.toFile).path("environment").path("image").asText)
      .filter(_.nonEmpty).map(_ -> 1024L).toMap
    val docker = DockerStandIn.start(images, 2375)
    val manifests = ManifestServer.start(library, 8900)
    println(s"DOCKER_HOST=tcp://127.0.0.1:${docker.getAddress.getPort}")
    println(s"operator library: http://127.0.0.1:${manifests.getAddress.getPort}")
