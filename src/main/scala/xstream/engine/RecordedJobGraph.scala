/*
 * Parses a stored job YAML with Jobs.parse and rebuilds it as JSON, with a `steps` array and an
 * `outputs` object; ports and output labels are sorted so the same YAML always yields the same
 * JSON.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode

/** The step graph of a stored job YAML, for the dashboard's job page. */
object RecordedJobGraph:
  def apply(yaml: String): JsonNode =
    val plan = Jobs.parse(yaml)
    val mapper = xstream.data.Data.mapper
    val n = mapper.createObjectNode()
    val steps = n.putArray("steps")
    plan.steps.foreach { t =>
      val s = steps.addObject().put("id", t.id).put("title", t.title.getOrElse(t.id)).put("operator", t.operator)
      s.set("params", mapper.valueToTree[JsonNode](t.params))
      s.putObject("output_routes")
      val inputs = s.putArray("inputs")
      // A binding with an upstream task gets `task` and `output_port`, and one with a URI gets
      // `uri`; a binding with both gets all three.
      t.inputs.toVector.sortBy(_._1).foreach { (port, b) =>
        val i = inputs.addObject().put("port", port)
        b.task.foreach(up => i.put("task", up).put("output_port", b.port))
        b.uri.foreach(i.put("uri", _))
      }
    }
    val outputs = n.putObject("outputs")
    plan.outputs.toVector.sortBy(_._1).foreach((label, sp) => outputs.putObject(label).put("task", sp._1).put("port", sp._2))
    n
