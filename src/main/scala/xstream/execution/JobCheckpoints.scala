package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters.*
import xstream.data.Data.mapper

/**
 * The committed outputs of the steps of one checkpoint run. Each step's selected ports are kept
 * as one blob of frames in the store; close releases them.
 */
final class JobCheckpoints(store: CheckpointStore):
  private val run = java.util.UUID.randomUUID().toString
  private val committed = ConcurrentHashMap[String, Set[String]]()
  private def key(step: String) = s"$run-${dacp.union.Credentials.hash(step).take(32)}"

  def available: Set[String] = committed.keySet.asScala.toSet

  def begin(step: String, ports: Set[String], check: () => Unit): CheckpointWriter =
    new CheckpointWriter(ports, check, bytes => { store.write(key(step), bytes); committed.put(step, ports) })

  /** Emits the kept frames of the given ports, in their original order. */
  def replay(step: String, ports: Set[String], cancel: StreamCancel)(emit: OperatorFrame => Unit): Unit =
    require(committed.containsKey(step), "checkpoint unavailable")
    val in = DataInputStream(ByteArrayInputStream(store.read(key(step)).getOrElse(throw IllegalStateException("checkpoint data missing"))))
    var n = in.readInt()
    while n > 0 do
      cancel.active()
      val frame = OperatorFrames.decode(in.readNBytes(in.readInt()))
      if ports(StreamProtocol.header(frame).path("port").asText) then emit(frame)
      n -= 1

  def snapshot: JsonNode =
    val n = mapper.createObjectNode()
    committed.asScala.toVector.sortBy(_._1).foreach((s, p) => { val a = n.putArray(s); p.toVector.sorted.foreach(a.add) })
    n

  def close(): Unit =
    committed.keySet.asScala.foreach(s => store.delete(key(s)))
    committed.clear()

/** Buffers the frames of one step until commit writes them at once. */
final class CheckpointWriter(ports: Set[String], check: () => Unit, save: Array[Byte] => Unit):
  private val frames = Vector.newBuilder[OperatorFrame]
  private var closed = false

  def append(port: String, f: OperatorFrame): Unit = synchronized:
    require(!closed && ports(port), "checkpoint writer closed or port not selected")
    frames += f

  def commit(): Unit = synchronized:
    require(!closed, "checkpoint writer closed")
    check()
    val all = frames.result()
    val out = ByteArrayOutputStream(); val d = DataOutputStream(out)
    d.writeInt(all.size)
    all.foreach { f => val b = OperatorFrames.encode(f); d.writeInt(b.length); d.write(b) }
    save(out.toByteArray)
    closed = true

  def close(): Unit = synchronized { closed = true; frames.clear() }
