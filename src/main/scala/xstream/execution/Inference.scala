/*
 * Defines stream descriptors and inference requests and results, and converts them to and from
 * JSON. Writers sort views, formats and port names so equal values serialize identically; readers
 * check the shape with require, so malformed JSON fails with IllegalArgumentException.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.types.pojo.Schema
import scala.jdk.CollectionConverters.*
import xstream.data.Data.mapper

/** What a stream carries: its views, formats, Arrow schema (when known) and state known|unknown. */
final case class StreamDescriptor(views: Set[String], formats: Set[String], schema: Option[Schema], state: String)

/** Output descriptors by port. */
final case class InferenceResult(outputs: Map[String, StreamDescriptor])

/** Input descriptors by port plus the step params. */
final case class InferenceRequest(inputs: Map[String, StreamDescriptor], params: JsonNode)

/** JSON form of inference requests and results. */
object StructureInference:
  val MaxBytes: Int = 1 << 20

  def json(d: StreamDescriptor): JsonNode =
    val n = mapper.createObjectNode()
    val views = n.putArray("views"); d.views.toVector.sorted.foreach(views.add)
    val formats = n.putArray("formats"); d.formats.toVector.sorted.foreach(formats.add)
    // The schema is embedded as parsed JSON rather than a string, and is left out entirely when
    // unknown.
    d.schema.foreach(s => n.set("schema", mapper.readTree(s.toJson)))
    n.put("state", d.state)

  def json(r: InferenceResult): JsonNode =
    val n = mapper.createObjectNode()
    val o = n.putObject("outputs")
    r.outputs.toVector.sortBy(_._1).foreach((k, v) => o.set(k, json(v)))
    n

  def json(r: InferenceRequest): JsonNode =
    val n = mapper.createObjectNode()
    val o = n.putObject("inputs")
    r.inputs.toVector.sortBy(_._1).foreach((k, v) => o.set(k, json(v)))
    n.set("params", r.params)
    n

  def descriptor(n: JsonNode): StreamDescriptor =
    require(n.isObject && n.path("views").isArray && n.path("formats").isArray, "invalid stream descriptor")
    // A missing state reads as `unknown`; any value other than known or unknown is rejected.
    val state = n.path("state").asText("unknown")
    require(Set("known", "unknown")(state), "invalid stream descriptor state")
    StreamDescriptor(n.path("views").elements.asScala.map(_.asText).toSet, n.path("formats").elements.asScala.map(_.asText).toSet,
      Option(n.get("schema")).filter(_.isObject).map(s => Schema.fromJSON(s.toString)), state)

  def ports(n: JsonNode): Map[String, StreamDescriptor] =
    require(n.isObject, "inputs must be an object")
    // Each field of the object is a port, and every value must itself be a valid descriptor or the
    // whole map fails.
    n.fields.asScala.map(e => e.getKey -> descriptor(e.getValue)).toMap

  def result(n: JsonNode): InferenceResult =
    require(n.isObject && n.path("outputs").isObject, "invalid inference result")
    InferenceResult(ports(n.path("outputs")))
