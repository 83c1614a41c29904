package xstream.connector.dacp.wire

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.flight.{FlightProducer, FlightStream}
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{VectorLoader, VectorSchemaRoot, VectorUnloader}
import org.apache.arrow.vector.types.pojo.Schema
import xstream.data.*

/** Plugin views on the wire: the view's Arrow batches stream as they are, in the codec's schema. */
object ArrowViewWire:
  def schema(codec: DataViewSupport, access: DatasetAccess, item: String, allocator: BufferAllocator): Schema =
    codec.schema(access.describe(item))

  /** The selection sent in a ticket: a JSON object. */
  def json(bytes: Array[Byte]): JsonNode =
    val n = Data.mapper.readTree(bytes)
    require(n != null && n.isObject, "selection must be a JSON object")
    n

  /** Streams the selected part of the item's view to the listener and completes it. */
  def send(codec: DataViewSupport, access: DatasetAccess, item: String, selection: JsonNode, allocator: BufferAllocator,
           listener: FlightProducer.ServerStreamListener, ready: () => Unit): Unit =
    val sel = codec.selection(selection)
    val stream = access.requireView(item, codec.kind).open(sel, StreamContext(allocator, ready))
    var root: VectorSchemaRoot = null
    try
      ArrowBlocks.consume(stream, new DataConsumer[VectorSchemaRoot]:
        override def start(d: DataDescriptor[VectorSchemaRoot]): Unit =
          root = VectorSchemaRoot.create(d.schema.getOrElse(codec.schema(access.describe(item))), allocator)
          listener.start(root)
        override def accept(batch: VectorSchemaRoot): Unit =
          val unloaded = VectorUnloader(batch).getRecordBatch
          try VectorLoader(root).load(unloaded) finally unloaded.close()
          ready()
          listener.putNext()
      )
      listener.completed()
    finally
      stream.close()
      if root != null then root.close()

  /** Feeds the batches of a stream written by send to out. */
  def consume(stream: FlightStream, view: String, out: DataConsumer[VectorSchemaRoot], check: () => Unit): Unit =
    out.start(DataDescriptor(view, "", Some(stream.getSchema)))
    while stream.next() do
      check()
      out.accept(stream.getRoot)
