package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.arrow.memory.BufferAllocator
import xstream.data.Data.mapper

/** Frame and byte counts of one port, with first and last frame times. */
final class PortMetrics(allocator: BufferAllocator):
  private var frames = 0L
  private var bytes = 0L
  private var first = 0L
  private var last = 0L
  private var remote = false
  private var reported: Option[JsonNode] = None

  def observe(f: OperatorFrame, remote: Boolean): Unit = synchronized:
    val now = System.currentTimeMillis()
    if frames == 0 then first = now
    frames += 1; bytes += f.data.length; last = now; this.remote = remote

  /** Keeps a metrics summary reported by an executor for this port. */
  def summary(h: JsonNode, remote: Boolean): Unit = synchronized:
    reported = Some(h.deepCopy[JsonNode]()); this.remote = remote

  def snapshot: JsonNode = synchronized:
    val n = mapper.createObjectNode().put("frames", frames).put("bytes", bytes).put("remote", remote)
    if frames > 0 then n.put("first_frame_at_ms", first).put("last_frame_at_ms", last)
    reported.foreach(n.set("reported", _))
    n
