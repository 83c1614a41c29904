package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import java.io.ByteArrayOutputStream
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.ArrowStreamWriter
import org.apache.arrow.vector.types.pojo.Schema
import scala.annotation.targetName
import scala.util.control.NonFatal
import xstream.data.Data.mapper

/**
 * Frame headers and payloads. A start frame carries `view` and `format` in its header and, for
 * records, the Arrow schema as its payload; records data frames carry one Arrow IPC stream with
 * one batch; bytes data frames carry raw bytes.
 */
object StreamProtocol:
  def start(port: String, view: String, format: String, schema: Option[Schema], dictionary: DictionaryProvider = null): OperatorFrame =
    val h = mapper.createObjectNode().put("type", "start").put("port", port).put("view", view).put("format", format)
    OperatorFrame(mapper.writeValueAsBytes(h), schema.map(_.serializeAsMessage).getOrElse(Array.emptyByteArray))

  def frame(kind: String, payload: Array[Byte] = Array.emptyByteArray, arrow: Array[Byte] = Array.emptyByteArray): OperatorFrame =
    OperatorFrame(mapper.writeValueAsBytes(mapper.createObjectNode().put("type", kind).put("port", "")),
      if arrow.nonEmpty then arrow else payload)

  /** The current batch of root as a one-batch Arrow IPC stream. */
  def batch(root: VectorSchemaRoot, dictionaries: DictionaryProvider = null): Array[Byte] =
    val out = ByteArrayOutputStream()
    val w = ArrowStreamWriter(root, if dictionaries == null then DictionaryProvider.MapDictionaryProvider() else dictionaries, out)
    w.start(); w.writeBatch(); w.end(); w.close()
    out.toByteArray

  def header(f: OperatorFrame): JsonNode = mapper.readTree(f.header)

  def rename(f: OperatorFrame, port: String, task: String = ""): OperatorFrame =
    val h = header(f).deepCopy[ObjectNode]().put("port", port)
    if task.nonEmpty then h.put("task", task)
    OperatorFrame(mapper.writeValueAsBytes(h), f.data)

  /** One frame per batch: the single row of the VarBinary column. */
  def receive(root: VectorSchemaRoot): OperatorFrame =
    require(root.getRowCount == 1, "expected one frame per batch")
    OperatorFrames.decode(root.getVector(0).asInstanceOf[VarBinaryVector].get(0))

  /** Starts a daemon thread; a failure of body is recorded on c, so c.active() rethrows it. */
  def thread(c: StreamCancel, body: () => Unit): Thread =
    val t = Thread(() =>
      try body()
      catch
        case _: InterruptedException => ()
        case NonFatal(e) => c.record(e)
    )
    t.setDaemon(true); t.start(); t

  @targetName("threadBlock")
  def thread(c: StreamCancel)(body: => Unit): Thread = thread(c, () => body)
