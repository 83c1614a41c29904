/*
 * Stores execution records as JSON objects in an ExecutionStore. begin creates them and
 * Record.update rewrites them. Both hold the ExecutionHistory monitor, so concurrent
 * read-modify-write of records through one instance is serialized. ExecutionHistoryAdmin is a
 * command-line entry that lists or prints records of a file store.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.nio.file.Path
import scala.jdk.CollectionConverters.*
import xstream.data.Data.mapper
import xstream.execution.{ExecutionStore, FileExecutionStoreProvider}

/**
 * Execution records over a store. A record holds record_id, kind, state and the times
 * created_at_ms, updated_at_ms and finished_at_ms (set once a terminal state is written); update
 * merges its detail fields into the record.
 */
final class ExecutionHistory(val store: ExecutionStore) extends AutoCloseable:
  private val Terminal = Set("succeeded", "failed", "cancelled", "expired")

  final class Record private[ExecutionHistory] (val id: String):
    def update(state: String, detail: JsonNode = mapper.createObjectNode(), failure: Option[String] = None): Unit =
      ExecutionHistory.this.synchronized:
        // Works on a deep copy of the stored node, and a record that no longer exists throws.
        val n = store.get(id).getOrElse(throw IllegalStateException("execution record missing")).deepCopy[ObjectNode]()
        // Detail fields overwrite same-named fields, and a null or non-object detail is ignored.
        // record_id, state and updated_at_ms are written after it, so detail cannot override them.
        if detail != null && detail.isObject then detail.fields.asScala.foreach(e => n.set[JsonNode](e.getKey, e.getValue))
        val now = System.currentTimeMillis()
        n.put("record_id", id).put("state", state).put("updated_at_ms", now)
        // Only the first terminal write stamps finished_at_ms; a later terminal update keeps the
        // earlier time.
        if Terminal(state) && !n.has("finished_at_ms") then n.put("finished_at_ms", now)
        // A failure from an earlier update stays in the record when none is given now.
        failure.foreach(n.put("failure", _))
        store.put(id, n)

  def begin(kind: String, metadata: JsonNode = mapper.createObjectNode(), audit: JsonNode = mapper.createObjectNode(),
            initialState: String = "accepted"): Record = synchronized:
    val id = java.util.UUID.randomUUID().toString
    val now = System.currentTimeMillis()
    val n = mapper.createObjectNode()
    // Metadata goes in first, so the fixed fields written below win over same-named metadata keys.
    if metadata.isObject then n.setAll[JsonNode](metadata.deepCopy[ObjectNode]())
    if audit.isObject && audit.size > 0 then n.set("audit", audit)
    n.put("record_id", id).put("kind", kind).put("state", initialState).put("created_at_ms", now).put("updated_at_ms", now)
    store.put(id, n)
    Record(id)

  def get(id: String): Option[JsonNode] = store.get(id)

  def close(): Unit = store.close()

/** `list DIRECTORY [OFFSET LIMIT]` and `get DIRECTORY RECORD_ID` over a file history store. */
object ExecutionHistoryAdmin:
  def main(args: Array[String]): Unit =
    val usage = "usage: list DIRECTORY [OFFSET LIMIT] | get DIRECTORY RECORD_ID"
    def open(dir: String) = FileExecutionStoreProvider().open(Map("directory" -> Path.of(dir).toString), true)
    args.toList match
      // Accepts either no paging arguments or exactly OFFSET and LIMIT; anything else falls to the
      // usage error.
      case "list" :: dir :: rest if rest.isEmpty || rest.size == 2 =>
        val (offset, limit) = rest match
          // A non-number, a negative offset or a limit of 0 fails; without arguments the page is 0
          // and 100.
          case List(o, l) => (o.toIntOption.filter(_ >= 0), l.toIntOption.filter(_ > 0)) match
            case (Some(a), Some(b)) => (a, b)
            case _ => throw IllegalArgumentException("OFFSET must be >= 0 and LIMIT > 0")
          case _ => (0, 100)
        // Newest first by created_at_ms, with ties ordered by record_id; a page past the end
        // prints [].
        val records = open(dir).records.sortBy(r => (-r.path("created_at_ms").asLong, r.path("record_id").asText))
        val out = mapper.createArrayNode()
        records.slice(offset, offset + limit).foreach(out.add)
        println(mapper.writeValueAsString(out))
      case List("get", dir, id) =>
        val r = open(dir).get(id).getOrElse(throw IllegalArgumentException(s"unknown execution record: $id"))
        println(mapper.writerWithDefaultPrettyPrinter.writeValueAsString(r))
      case _ => throw IllegalArgumentException(usage)
