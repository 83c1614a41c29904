/*
 * Declares the plugin interfaces for execution-record and checkpoint stores, plus the built-in
 * `file` provider of each. A provider's open receives the store definition's settings. Both file
 * providers accept exactly one `directory` setting and keep each record or blob in its own file
 * there, with names checked against a strict pattern so keys cannot leave the directory.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.{Files, Path, StandardCopyOption}
import scala.jdk.CollectionConverters.*
import scala.util.Using
import xstream.data.{Data, PluginService}

final case class ExecutionStoreDefinition(provider: String, settings: Map[String, Any])
final case class CheckpointStoreDefinition(provider: String, settings: Map[String, Any])

/** Execution records, one JSON object each, keyed by record_id. */
trait ExecutionStore extends AutoCloseable:
  def records: Seq[JsonNode]
  def get(id: String): Option[JsonNode]
  def put(id: String, record: JsonNode): Unit
  def close(): Unit = ()

trait ExecutionStoreProvider extends PluginService:
  def open(settings: Map[String, Any], readOnly: Boolean): ExecutionStore

/** Checkpoint data as named binary blobs. */
trait CheckpointStore extends AutoCloseable:
  def write(key: String, data: Array[Byte]): Unit
  def read(key: String): Option[Array[Byte]]
  def delete(key: String): Unit
  def close(): Unit = ()

trait CheckpointStoreProvider extends PluginService:
  def open(settings: Map[String, Any]): CheckpointStore

/**
 * Any other key, or a missing one, fails with IllegalArgumentException.
 */
private def directory(settings: Map[String, Any]): Path =
  require(settings.keySet == Set("directory"), "file store requires exactly a directory setting")
  Path.of(settings("directory").toString)

/** Built-in store "file": one JSON file per record in `directory`. */
final class FileExecutionStoreProvider extends ExecutionStoreProvider:
  def id = "file"
  def open(settings: Map[String, Any], readOnly: Boolean): ExecutionStore =
    val dir = directory(settings)
    // A read-only store never creates the directory, so records has to cope with it being absent.
    if !readOnly then Files.createDirectories(dir)
    new ExecutionStore:
      private def file(id: String) =
        // The pattern admits no path separators, and the leading-dot ban keeps ids from clashing
        // with the `.id.tmp` files that put writes.
        require(id.matches("[A-Za-z0-9_.-]{1,128}") && !id.startsWith("."), "invalid record id")
        dir.resolve(id + ".json")
      def records: Seq[JsonNode] = synchronized:
        if !Files.isDirectory(dir) then Vector.empty
        else Using.resource(Files.list(dir))(_.iterator.asScala.filter(_.toString.endsWith(".json")).toVector)
          .flatMap(p => scala.util.Try(Data.mapper.readTree(p.toFile)).toOption)
      def get(id: String): Option[JsonNode] = synchronized:
        val f = file(id)
        if Files.isRegularFile(f) then Some(Data.mapper.readTree(f.toFile)) else None
      def put(id: String, record: JsonNode): Unit = synchronized:
        require(!readOnly, "execution store is read-only")
        val f = file(id); val tmp = dir.resolve(s".$id.tmp")
        Files.write(tmp, Data.mapper.writeValueAsBytes(record))
        // Writing a temp file and moving it atomically means get sees either the old record or the
        // new one whole.
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)

/** Built-in checkpoint store "file": one file per key in `directory`. */
final class FileCheckpointStoreProvider extends CheckpointStoreProvider:
  def id = "file"
  def open(settings: Map[String, Any]): CheckpointStore =
    val dir = directory(settings)
    Files.createDirectories(dir)
    new CheckpointStore:
      private def file(key: String) =
        // JobCheckpoints keys are a 36-character UUID, a dash and at most 32 hash characters, 69
        // in all, well within this 200 limit.
        require(key.matches("[A-Za-z0-9_.-]{1,200}") && !key.startsWith("."), "invalid checkpoint key")
        dir.resolve(key)
      def write(key: String, data: Array[Byte]): Unit = Files.write(file(key), data)
      def read(key: String): Option[Array[Byte]] = Some(file(key)).filter(Files.isRegularFile(_)).map(Files.readAllBytes)
      def delete(key: String): Unit = Files.deleteIfExists(file(key))
