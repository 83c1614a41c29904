package xstream.data

import org.apache.arrow.vector.types.pojo.Schema

/** One item of a dataset. `path` is absolute ("/a/b.arrow"); `kind` is "file" or "folder". */
final case class Item(
    path: String,
    format: String,
    schema: Option[Schema],
    kind: String = "file",
    creationTimeMs: Option[Long] = None,
    lastModifiedTimeMs: Option[Long] = None,
    totalSizeBytes: Option[Long] = None,
    recordCount: Option[Long] = None
)

/**
 * Read access to the items of one opened dataset. A missing item throws NoSuchFileException or
 * FileNotFoundException; listing something other than a folder fails with "listing requires a folder".
 */
trait DatasetAccess extends AutoCloseable:
  /** Every item of the dataset. */
  def list(): Seq[Item]
  /** The items directly inside the folder `path`. */
  def list(path: String): Seq[Item]
  def describe(path: String): Item
  /** The view of `kind` over the item, if the item has one. */
  def view[S](path: String, kind: DataViewType[S]): Option[S]
  /** The record count of a records item, else None. */
  def count(path: String): Option[Long]
  def requireView[S](path: String, kind: DataViewType[S]): S =
    val v = view(path, kind)
    require(v.isDefined, "unsupported stream view")
    v.get
  def close(): Unit = ()

object ItemByteViews:
  /**
   * Serves the built-in views by the item's view list: DataViews.Bytes only for items whose views
   * contain "bytes", re-cut into chunks of exactly `chunkSize` bytes (the last may be shorter), and
   * DataViews.Records only for items whose views contain "records". Other kinds pass through.
   * Closing the result closes `access`.
   */
  def wrap(access: DatasetAccess, views: Item => Seq[String], chunkSize: Int): DatasetAccess =
    require(chunkSize > 0, "byte chunk size must be positive")
    new DatasetAccess:
      def list() = access.list()
      def list(path: String) = access.list(path)
      def describe(path: String) = access.describe(path)
      def count(path: String) = access.count(path)
      def view[S](path: String, kind: DataViewType[S]): Option[S] =
        if kind eq DataViews.Bytes then
          if !views(access.describe(path)).contains("bytes") then None
          else access.view(path, DataViews.Bytes).map(v => chunked(v, chunkSize).asInstanceOf[S])
        else if kind eq DataViews.Records then
          if views(access.describe(path)).contains("records") then access.view(path, kind) else None
        else access.view(path, kind)
      override def close(): Unit = access.close()

  private def chunked(base: DataView[AllBytes.type, ByteChunk], size: Int): DataView[AllBytes.type, ByteChunk] =
    (selection, ctx) =>
      val source = base.open(selection, ctx)
      new ArrowDataStream[ByteChunk]:
        private var current: ByteChunk = null
        private var position = 0
        def descriptor = source.descriptor
        // Makes `current` hold unread bytes; false at the end of the source.
        private def fill(): Boolean =
          while current == null || position >= current.length do
            source.next() match
              case None => return false
              case Some(c) => current = c; position = 0
          true
        def next(): Option[ByteChunk] =
          if !fill() then None
          else if current.length - position >= size then
            val c = ByteChunk(current.bytes, current.offset + position, size)
            position += size
            Some(c)
          else
            val out = new Array[Byte](size)
            var filled = 0
            while filled < size && fill() do
              val n = math.min(size - filled, current.length - position)
              System.arraycopy(current.bytes, current.offset + position, out, filled, n)
              position += n; filled += n
            Some(ByteChunk(out, 0, filled))
        def close(): Unit = source.close()

object ItemViews:
  /**
   * The view to read: the first available one for "" or "auto", else `requested`, which must be
   * available. Folders have no content stream.
   */
  def selectForRead(requested: String, kind: String, available: collection.Seq[String]): String =
    require(kind != "folder" && available.nonEmpty, "folder has no content stream")
    if requested == null || requested.isEmpty || requested == "auto" then available.head
    else
      require(available.contains(requested), "unsupported stream view")
      requested

  def selectForRead(requested: String, item: Item, plugins: PluginEnvironment): String =
    selectForRead(requested, item.kind, plugins.views(item))

object ItemReferences:
  /** The consumer for blocks read from `uri`. Item references are passed through unchanged. */
  def qualify[T](out: DataConsumer[T], uri: String): DataConsumer[T] = out
