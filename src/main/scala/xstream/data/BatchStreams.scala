package xstream.data

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{VarBinaryVector, VectorLoader, VectorSchemaRoot, VectorUnloader}
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption

/** Where BatchStreams writes: the same calls as a Flight ServerStreamListener. */
trait BatchReceiver:
  def start(root: VectorSchemaRoot, dictionaries: DictionaryProvider, option: IpcOption): Unit
  def putNext(): Unit
  def completed(): Unit

/** Streams an item's built-in views as Arrow batches. `check()` runs before each batch is sent. */
object BatchStreams:
  /** "records": the item's record batches; "bytes": one row of PluginSchemas.bytes per chunk. */
  def read(access: DatasetAccess, path: String, view: String, allocator: BufferAllocator,
           out: BatchReceiver, check: () => Unit): Unit = view match
    case "records" => scan(access, path, Scan(None, None, None), allocator, out, check)
    case "bytes" =>
      val stream = access.requireView(path, DataViews.Bytes).open(AllBytes, StreamContext(allocator, check))
      try
        val root = VectorSchemaRoot.create(PluginSchemas.bytes, allocator)
        try
          val vector = root.getVector(0).asInstanceOf[VarBinaryVector]
          out.start(root, DictionaryProvider.MapDictionaryProvider(), IpcOption.DEFAULT)
          var chunk = stream.next()
          while chunk.isDefined do
            val c = chunk.get
            vector.setSafe(0, c.bytes, c.offset, c.length)
            root.setRowCount(1)
            check()
            out.putNext()
            chunk = stream.next()
          out.completed()
        finally root.close()
      finally stream.close()
    case _ => require(false, "unsupported stream view")

  /** The rows of a records item that match the scan, projected and limited. */
  def scan(access: DatasetAccess, path: String, scan: Scan, allocator: BufferAllocator,
           out: BatchReceiver, check: () => Unit): Unit =
    val stream = access.requireView(path, DataViews.Records).open(scan, StreamContext(allocator, check))
    try
      val schema = stream.descriptor.schema.getOrElse(throw FormatFailure("records view has no schema"))
      val root = VectorSchemaRoot.create(schema, allocator)
      try
        val loader = VectorLoader(root)
        out.start(root, DictionaryProvider.MapDictionaryProvider(), IpcOption.DEFAULT)
        var block = stream.next()
        while block.isDefined do
          val batch = VectorUnloader(block.get).getRecordBatch
          try loader.load(batch) finally batch.close()
          check()
          out.putNext()
          block = stream.next()
        out.completed()
      finally root.close()
    finally stream.close()
