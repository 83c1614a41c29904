package dacp.union

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*

/** JSON helpers shared by the security and Union code: one mapper and strict field readers. */
object Json:
  val mapper: ObjectMapper = xstream.data.Data.mapper

  def obj(): ObjectNode = mapper.createObjectNode()
  def now(): Long = System.currentTimeMillis()
  def uuid(): String = java.util.UUID.randomUUID().toString
  def read(p: Path): JsonNode = mapper.readTree(Files.readAllBytes(p))

  /** The object must hold every required key and nothing outside required and optional. */
  def fields(n: JsonNode, required: Set[String], optional: Set[String] = Set.empty): Unit =
    require(n != null && n.isObject, "expected an object")
    val present = n.fieldNames.asScala.toSet
    val missing = required -- present
    require(missing.isEmpty, s"missing field: ${missing.toVector.sorted.mkString(", ")}")
    val extra = present -- required -- optional
    require(extra.isEmpty, s"unexpected field: ${extra.toVector.sorted.mkString(", ")}")

  def text(n: JsonNode, key: String): String =
    val v = n.get(key)
    require(v != null && v.isTextual, s"$key must be a string")
    v.asText

  def number(n: JsonNode, key: String, min: Long, max: Long): Long =
    val v = n.get(key)
    require(v != null && v.canConvertToExactIntegral && v.canConvertToLong, s"$key must be an integer")
    require(v.asLong >= min && v.asLong <= max, s"$key must be $min..$max")
    v.asLong

  /** Identifiers: 1..128 of letters, digits, "_", "-", ".", ":" starting with a letter or digit. */
  def id(s: String): String =
    require(s != null && s.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"), "invalid identifier")
    s

  /** Certificate identities: "sha256:" and 64 lowercase hex digits. */
  def identity(s: String): String =
    require(s != null && s.matches("sha256:[0-9a-f]{64}"), "invalid identity")
    s

  /** A dacp origin, normalised as DacpUri.origin writes it. */
  def origin(s: String): String =
    val o = dacp.DacpUri.origin(s)
    require(o == s.stripSuffix("/"), "invalid origin")
    o

  def strings(n: JsonNode, key: String): Vector[String] =
    array(n, key).map { v => require(v.isTextual, s"$key must hold strings"); v.asText }

  def array(n: JsonNode, key: String): Vector[JsonNode] =
    val v = n.get(key)
    require(v != null && v.isArray, s"$key must be a list")
    v.elements.asScala.toVector
