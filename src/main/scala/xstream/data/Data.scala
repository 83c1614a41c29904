package xstream.data

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.{DeserializationFeature, JsonNode, ObjectMapper}
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, FieldType, Schema}

import java.nio.charset.StandardCharsets.UTF_8

/** The shared Jackson mapper. Output is single-line (the access log writes one JSON object per line). */
object Data:
  val mapper: ObjectMapper = new ObjectMapper()

/** Fixed schemas of the built-in views. */
object PluginSchemas:
  /** One non-nullable binary column named "bytes"; each row is one chunk or frame. */
  val bytes: Schema = new Schema(java.util.List.of(
    new Field("bytes", FieldType.notNullable(ArrowType.Binary.INSTANCE), null)))

/** Every plugin or provider trait extends this; PluginEnvironment.byId finds implementations by `id`. */
trait PluginService:
  def id: String

/** A dataset name that the catalog does not know. */
class DatasetNotFound extends RuntimeException("dataset not found")

/** An invalid scan (predicate, projection, limit or SQL text). */
class ScanFailure(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

object ScanFailure:
  /** Runs `body`, turning argument errors raised inside it into ScanFailure with the same message. */
  def validate[A](body: => A): A =
    try body
    catch
      case e: ScanFailure => throw e
      case e @ (_: IllegalArgumentException | _: ArithmeticException) => throw ScanFailure(e.getMessage, e)

/** Content that does not match its declared format (for example a corrupt Arrow file). */
class FormatFailure(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

/** Item paths inside a dataset: "/" or "/a/b", without empty, "." or ".." segments or control characters. */
object LogicalPath:
  def validate(path: String): String =
    require(path != null && path.startsWith("/"), "expected absolute logical path")
    require(path == "/" || path.substring(1).split("/", -1).forall(s => s.nonEmpty && s != "." && s != ".."),
      "invalid logical path")
    require(!path.exists(Character.isISOControl), "invalid logical path")
    path

/** Dataset names (also S3 bucket names): 1 to 63 of [a-z0-9._-], starting with a letter or digit. */
object DatasetNames:
  private val Pattern = "[a-z0-9][a-z0-9._-]{0,62}".r
  def validate(name: String): Unit =
    require(name != null && Pattern.matches(name), s"invalid dataset name: $name")

/** A dataset description is the text of one JSON object, at most 64 KiB in UTF-8. */
object DatasetDescriptions:
  private val MaxBytes = 64 * 1024
  private val reader = Data.mapper.readerFor(classOf[JsonNode]).`with`(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
  def validate(description: String): Unit =
    require(description != null && description.getBytes(UTF_8).length <= MaxBytes, "dataset description exceeds 64 KiB")
    val node: JsonNode =
      try reader.readValue[JsonNode](description)
      catch case _: JsonProcessingException => null
    require(node != null && node.isObject, "dataset description must be a JSON object")
