/*
 * Turns item reads into operator frames, either on a worker thread feeding a FrameQueue or
 * synchronously through an emit callback. Both paths use the consumer adapter, which emits a start
 * frame from the read's descriptor and one Arrow IPC data frame per batch; every frame carries an
 * empty port for the caller to rename.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption
import scala.annotation.targetName
import xstream.data.*

/** Item reads turned into operator frames. */
object ItemFrameStreams:
  /** Frames of a consumer fed by body on its own thread: start, one data frame per batch, end. */
  def remote(format: String, c: StreamCancel, body: DataConsumer[VectorSchemaRoot] => Unit): FrameSource =
    val queue = FrameQueue(c)
    // If body throws, the thread records the failure on c and queues no end, so the reader's
    // next() rethrows it through c.active() instead of waiting forever.
    StreamProtocol.thread(c):
      body(consumer(format, queue.put))
      queue.put(StreamProtocol.frame("end"))
      queue.end()
    queue

  /**
   * The block form needs its own JVM name because both overloads erase to the same signature.
   */
  @targetName("remoteBlock")
  def remote(format: String, c: StreamCancel)(body: DataConsumer[VectorSchemaRoot] => Unit): FrameSource =
    remote(format, c, body)

  private def consumer(format: String, emit: OperatorFrame => Unit): DataConsumer[VectorSchemaRoot] = new DataConsumer[VectorSchemaRoot]:
    override def start(d: DataDescriptor[VectorSchemaRoot]): Unit = emit(StreamProtocol.start("", d.view, format, d.schema))
    override def accept(batch: VectorSchemaRoot): Unit = emit(StreamProtocol.frame("data", arrow = StreamProtocol.batch(batch)))

  /**
   * Emits the start and data frames of a local item read; the caller adds the end frame. Records
   * and bytes go through BatchStreams, any other view through its codec.
   */
  def consume(access: DatasetAccess, path: String, view: String, format: String, scan: Option[Scan], ctx: StreamContext,
              codec: Option[DataViewSupport], selection: Option[JsonNode], uri: Option[String])(emit: OperatorFrame => Unit): Unit =
    codec match
      case Some(cd) =>
        val sel = cd.selection(selection.getOrElse(Data.mapper.createObjectNode()))
        val stream = access.requireView(path, cd.kind).open(sel, ctx)
        try ArrowBlocks.consume(stream, consumer(format, emit)) finally stream.close()
      case None =>
        var root: VectorSchemaRoot = null
        val out = new BatchReceiver:
          def start(r: VectorSchemaRoot, dictionaries: DictionaryProvider, option: IpcOption): Unit =
            root = r
            // Only a records start carries the batch schema; other views start with no payload.
            emit(StreamProtocol.start("", view, format, if view == "records" then Some(r.getSchema) else None))
          def putNext(): Unit =
            if view == "records" then emit(StreamProtocol.frame("data", payload = StreamProtocol.batch(root)))
            else
              val v = root.getVector(0).asInstanceOf[VarBinaryVector]
              (0 until root.getRowCount).foreach(i => emit(StreamProtocol.frame("data", payload = v.get(i))))
          def completed(): Unit = ()
        scan match
          case Some(s) => BatchStreams.scan(access, path, s, ctx.allocator, out, ctx.check)
          case None => BatchStreams.read(access, path, view, ctx.allocator, out, ctx.check)
