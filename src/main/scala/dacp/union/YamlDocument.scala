package dacp.union

import com.fasterxml.jackson.databind.JsonNode
import org.yaml.snakeyaml.{DumperOptions, LoaderOptions, Yaml}

/** YAML text to and from Jackson trees, through SnakeYAML. */
object YamlDocument:
  def parse(text: String): JsonNode =
    val options = LoaderOptions()
    options.setAllowDuplicateKeys(false)
    try Json.mapper.valueToTree[JsonNode](Yaml(options).load[Object](text))
    catch case e: org.yaml.snakeyaml.error.YAMLException => throw IllegalArgumentException("invalid YAML", e)

  def dump(n: JsonNode): String =
    val options = DumperOptions()
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
    Yaml(options).dump(Json.mapper.convertValue(n, classOf[Object]))
