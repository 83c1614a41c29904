package xstream.data

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.types.pojo.Schema

/** Names a kind of view; `V` is the view type a DatasetAccess returns for it. Compared by identity. */
final class DataViewType[V](val name: String):
  override def toString = s"DataViewType($name)"

/** Opens a stream of blocks of type T for a selection of type S. */
trait DataView[S, T]:
  def open(selection: S, ctx: StreamContext): ArrowDataStream[T]

/** Allocator and cancellation check for one stream; `check()` throws when the reader must stop. */
final class StreamContext(val allocator: BufferAllocator, val check: () => Unit)

/** What a stream carries: view name, item format and, for Arrow blocks, the schema. */
final case class DataDescriptor[T](view: String, format: String, schema: Option[Schema])

/** A pull stream of blocks. The caller closes it. */
trait ArrowDataStream[T] extends AutoCloseable:
  def descriptor: DataDescriptor[T]
  /** The next block, or None at the end. A returned block is valid until the next call. */
  def next(): Option[T]
  def close(): Unit

/** Receives the blocks of a stream: `start` once, then `accept` per block. */
trait DataConsumer[T]:
  def start(descriptor: DataDescriptor[T]): Unit
  def accept(batch: T): Unit

object ArrowBlocks:
  /** Calls consumer.start with the descriptor, then accept for every block. Exceptions propagate unchanged. */
  def consume[T](stream: ArrowDataStream[T], consumer: DataConsumer[T]): Unit =
    consumer.start(stream.descriptor)
    var block = stream.next()
    while block.isDefined do
      consumer.accept(block.get)
      block = stream.next()

/** The selection of the bytes view: the whole content. */
case object AllBytes

/** A window of `length` bytes of `bytes` starting at `offset`. */
final case class ByteChunk(bytes: Array[Byte], offset: Int, length: Int)

object DataViews:
  /** The raw content of a file, in chunks. */
  val Bytes: DataViewType[DataView[AllBytes.type, ByteChunk]] = DataViewType("bytes")
  /** The rows of a records item; the selection is a Scan (Scan(None, None, None) reads every row). */
  val Records: DataViewType[DataView[Scan, VectorSchemaRoot]] = DataViewType("records")

/** A plugin view (codec): a view named `id` whose blocks are Arrow record batches. */
trait DataViewSupport extends PluginService:
  type Selection
  def kind: DataViewType[DataView[Selection, VectorSchemaRoot]]
  /** Parses a selection; invalid input throws IllegalArgumentException with a message. */
  def selection(json: JsonNode): Selection
  def selectionJson(s: Selection): JsonNode
  def supports(item: Item): Boolean
  def schema(item: Item): Schema
  /** The view over an item of a local dataset. */
  def local(access: DatasetAccess, path: String): DataView[Selection, VectorSchemaRoot]
  /** A view whose blocks come from `read` (for example a remote stream). */
  def remoteView(kind: DataViewType[DataView[Selection, VectorSchemaRoot]],
                 read: (Selection, DataConsumer[VectorSchemaRoot], StreamContext) => Unit): Option[DataView[Selection, VectorSchemaRoot]]

object DataViewSupports:
  /** The plugin view called `view`; unknown names fail with "unsupported stream view". */
  def named(plugins: PluginEnvironment, view: String): DataViewSupport =
    val found = plugins.services(classOf[DataViewSupport]).find(_.id == view)
    require(found.isDefined, "unsupported stream view")
    found.get
