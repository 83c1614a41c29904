package xstream.data

import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.ipc.ArrowFileReader
import org.apache.arrow.vector.types.pojo.Schema

import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.{Files, NoSuchFileException, Path}
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

/**
 * Dataset provider "file": the directory tree under `settings.path` (relative paths resolve against
 * the working directory). Item paths are "/rel/path". Folders have kind "folder"; files have kind
 * "file", format = lower-case extension, size and times from the file system. `.arrow` files are Arrow
 * IPC file format: their schema is read from the file, and their record count too when
 * count_file_records_on_startup is set (counted once, while the dataset is created).
 */
class FileDatasetProvider extends DatasetProvider:
  def id = "file"
  def create(definition: DatasetDefinition, context: CatalogContext): PublishedDataset =
    val unknown = definition.settings.keySet - "path"
    require(unknown.isEmpty, s"unknown file dataset setting: ${unknown.toVector.sorted.mkString(", ")}")
    val path = definition.settings.get("path") match
      case Some(p: String) if p.nonEmpty => p
      case _ => throw IllegalArgumentException(s"file dataset ${definition.name} requires settings.path")
    val dir = Path.of(path)
    require(Files.isDirectory(dir), s"file dataset ${definition.name}: not a directory: $path")
    FileDataset(DatasetInfo(definition.name, definition.description), dir.toRealPath(), context.countFileRecordsOnStartup,
      context.plugins)

/** A record count taken at startup, valid while the file keeps its size and modification time. */
private final case class CountedFile(records: Long, modified: Long, size: Long)

private final class FileDataset(val info: DatasetInfo, root: Path, countOnStartup: Boolean, plugins: PluginEnvironment)
    extends PublishedDataset:
  private val counted: Map[String, CountedFile] =
    if !countOnStartup then Map.empty
    else
      val tree = FileTree(root, Map.empty)
      tree.all().collect:
        case (logical, file) if FileTree.format(logical) == "arrow" && Files.isRegularFile(file) =>
          try
            val attrs = Files.readAttributes(file, classOf[BasicFileAttributes])
            Some(logical -> CountedFile(ArrowFiles.count(file, logical), attrs.lastModifiedTime.toMillis, attrs.size))
          catch case _: FormatFailure => None
      .flatten.toMap
  def open(check: () => Unit): DatasetAccess = FileAccess(FileTree(root, counted), plugins, check)

/** Path resolution and item metadata under one real root directory. */
private final class FileTree(val root: Path, counted: Map[String, CountedFile]):
  /** The real path of a logical path; missing items throw FileNotFoundException (S3 answers it with 404). */
  def locate(path: String): Path =
    LogicalPath.validate(path)
    val real = try (if path == "/" then root else root.resolve(path.substring(1))).toRealPath()
      catch case _: NoSuchFileException => throw java.io.FileNotFoundException(path)
    require(real.startsWith(root), "invalid logical path")
    real

  /** The entries of a folder that stay inside the root, sorted by name. */
  def children(logical: String, dir: Path): Vector[(String, Path)] =
    val listing = Files.list(dir)
    val names = try listing.iterator.asScala.map(_.getFileName.toString).toVector.sorted finally listing.close()
    names.flatMap: name =>
      val real = try Some(dir.resolve(name).toRealPath()) catch case _: NoSuchFileException => None
      real.filter(_.startsWith(root)).map((if logical == "/" then s"/$name" else s"$logical/$name") -> _)

  /** Every entry below the root, depth first; each real folder is entered once (no link cycles). */
  def all(): Vector[(String, Path)] =
    val entered = scala.collection.mutable.Set(root)
    def below(logical: String, dir: Path): Vector[(String, Path)] =
      children(logical, dir).flatMap: (l, p) =>
        (l, p) +: (if Files.isDirectory(p) && entered.add(p) then below(l, p) else Vector.empty)
    below("/", root)

  def item(logical: String, real: Path): Item =
    val attrs = Files.readAttributes(real, classOf[BasicFileAttributes])
    val created = Some(attrs.creationTime.toMillis)
    val modified = Some(attrs.lastModifiedTime.toMillis)
    if attrs.isDirectory then Item(logical, "", None, "folder", created, modified)
    else
      val format = FileTree.format(logical)
      // An unreadable Arrow file is still listed, without schema; reading its records fails later.
      val schema = if format == "arrow" then (try Some(ArrowFiles.schema(real, logical)) catch case _: FormatFailure => None) else None
      val records = counted.get(logical).filter(c => c.modified == attrs.lastModifiedTime.toMillis && c.size == attrs.size).map(_.records)
      Item(logical, format, schema, "file", created, modified, Some(attrs.size), records)

private object FileTree:
  def format(logical: String): String =
    val name = logical.substring(logical.lastIndexOf('/') + 1)
    val dot = name.lastIndexOf('.')
    if dot > 0 then name.substring(dot + 1).toLowerCase else ""

/** Plugin view kinds are served by the DataViewSupport of that name, when it supports the item. */
private final class FileAccess(tree: FileTree, plugins: PluginEnvironment, check: () => Unit) extends DatasetAccess:
  def list(): Seq[Item] =
    check()
    tree.all().map(tree.item)
  def list(path: String): Seq[Item] =
    check()
    val dir = tree.locate(path)
    require(Files.isDirectory(dir), "listing requires a folder")
    tree.children(path, dir).map(tree.item)
  def describe(path: String): Item =
    check()
    tree.item(path, tree.locate(path))
  def count(path: String): Option[Long] =
    check()
    val file = tree.locate(path)
    if Files.isRegularFile(file) && FileTree.format(path) == "arrow" then
      tree.item(path, file).recordCount.orElse(Some(ArrowFiles.count(file, path)))
    else None
  def view[S](path: String, kind: DataViewType[S]): Option[S] =
    check()
    val file = tree.locate(path)
    if !Files.isRegularFile(file) then None
    else if kind eq DataViews.Bytes then Some(FileBytes(file, FileTree.format(path)).asInstanceOf[S])
    else if kind eq DataViews.Records then
      if FileTree.format(path) == "arrow" then Some(FileRecordsView(file, path).asInstanceOf[S]) else None
    else
      val item = tree.item(path, file)
      plugins.services(classOf[DataViewSupport]).find(s => s.kind.name == kind.name && s.supports(item))
        .map(_.local(this, path).asInstanceOf[S])

/** The content of a file in 64 KiB chunks, each in a fresh array. */
private final class FileBytes(file: Path, format: String) extends DataView[AllBytes.type, ByteChunk]:
  def open(selection: AllBytes.type, ctx: StreamContext): ArrowDataStream[ByteChunk] =
    val in = Files.newInputStream(file)
    new ArrowDataStream[ByteChunk]:
      val descriptor = DataDescriptor[ByteChunk]("bytes", format, None)
      def next(): Option[ByteChunk] =
        ctx.check()
        val buffer = new Array[Byte](64 * 1024)
        val n = in.readNBytes(buffer, 0, buffer.length)
        if n <= 0 then None else Some(ByteChunk(buffer, 0, n))
      def close(): Unit = in.close()

/** The record batches of an Arrow IPC file, filtered by the scan when it is not a plain read. */
private final class FileRecordsView(file: Path, logical: String) extends DataView[Scan, VectorSchemaRoot]:
  def open(selection: Scan, ctx: StreamContext): ArrowDataStream[VectorSchemaRoot] =
    val plain = FileRecords(file, logical, ctx)
    if Scans.isAll(selection) then plain
    else
      try ScannedRecords(plain, selection, ctx.allocator)
      catch case NonFatal(e) =>
        plain.close()
        throw e

/** Streams the batches of an Arrow file; every returned block is the reader's root. */
private final class FileRecords(file: Path, logical: String, ctx: StreamContext) extends ArrowDataStream[VectorSchemaRoot]:
  private val reader = ArrowFileReader(Files.newByteChannel(file), ctx.allocator)
  private val root =
    try
      val r = ArrowFiles.formatted(logical)(reader.getVectorSchemaRoot)
      ArrowFiles.requirePlain(r.getSchema, logical)
      r
    catch case NonFatal(e) =>
      reader.close()
      throw e
  val descriptor = DataDescriptor[VectorSchemaRoot]("records", "arrow", Some(root.getSchema))
  def next(): Option[VectorSchemaRoot] =
    ctx.check()
    if ArrowFiles.formatted(logical)(reader.loadNextBatch()) then Some(root) else None
  def close(): Unit = reader.close()

private object ArrowFiles:
  /** For schemas and counts only; every use releases what it allocates. */
  private lazy val metadataAllocator = RootAllocator()

  /** Runs a reader operation, turning failures into FormatFailure. */
  def formatted[A](logical: String)(body: => A): A =
    try body
    catch
      case e: FormatFailure => throw e
      case NonFatal(e) => throw FormatFailure(s"invalid Arrow file: $logical", e)

  def requirePlain(schema: Schema, logical: String): Unit =
    if schema.getFields.asScala.exists(_.getDictionary != null) then
      throw FormatFailure(s"dictionary-encoded Arrow files are not supported: $logical")

  private def withReader[A](file: Path, logical: String)(f: ArrowFileReader => A): A =
    val reader = ArrowFileReader(Files.newByteChannel(file), metadataAllocator)
    try formatted(logical)(f(reader)) finally reader.close()

  def schema(file: Path, logical: String): Schema =
    withReader(file, logical)(_.getVectorSchemaRoot.getSchema)

  def count(file: Path, logical: String): Long =
    withReader(file, logical): reader =>
      reader.getRecordBlocks.asScala.map: block =>
        reader.loadRecordBatch(block)
        reader.getVectorSchemaRoot.getRowCount.toLong
      .sum
