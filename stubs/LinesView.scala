// Stand-in for the scientific view plugins a deployment installs (the project ships none): the
// view "lines" shows a text item (.txt, .csv, .md) as rows (line int64, text utf8), and its
// selection {"from": N, "to": M} keeps lines N..M (1-based, inclusive).
package stubs

import com.fasterxml.jackson.databind.JsonNode
import java.nio.charset.StandardCharsets.UTF_8
import org.apache.arrow.vector.{BigIntVector, VarCharVector, VectorSchemaRoot}
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, Schema}
import scala.jdk.CollectionConverters.*
import xstream.data.*

/**
 * Reads the whole byte view of an item into memory, numbers its lines from 1 and builds one Arrow
 * batch of the lines inside the selection. An absent "to" means Long.MaxValue and is dropped again
 * when the selection is written back. A remote view copies each batch it receives into the context
 * allocator. Both views hand their batches out once each and close them all on close.
 */
final class LinesView extends DataViewSupport:
  type Selection = (Long, Long)
  def id = "lines"
  val kind: DataViewType[DataView[Selection, VectorSchemaRoot]] = DataViewType("lines")
  private val fields = Seq(Field.notNullable("line", ArrowType.Int(64, true)), Field.notNullable("text", ArrowType.Utf8.INSTANCE))

  def selection(json: JsonNode): Selection =
    require(json.isObject && json.fieldNames.asScala.toSet.subsetOf(Set("from", "to")), "lines selection takes from and to")
    def n(k: String, d: Long) = Option(json.get(k)).map { v => require(v.canConvertToLong && v.asLong >= 1, s"lines selection $k must be a line number"); v.asLong }.getOrElse(d)
    val s = (n("from", 1), n("to", Long.MaxValue))
    require(s._1 <= s._2, "lines selection from must not exceed to")
    s

  def selectionJson(s: Selection): JsonNode =
    val n = Data.mapper.createObjectNode().put("from", s._1)
    if s._2 != Long.MaxValue then n.put("to", s._2)
    n

  def supports(item: Item): Boolean = item.kind == "file" && Set("txt", "csv", "md")(item.format)
  def schema(item: Item): Schema = Schema(fields.asJava)

  def local(access: DatasetAccess, path: String): DataView[Selection, VectorSchemaRoot] = (sel, ctx) =>
    val bytes = access.requireView(path, DataViews.Bytes).open(AllBytes, ctx)
    val text = java.io.ByteArrayOutputStream()
    try ArrowBlocks.consume(bytes, new DataConsumer[ByteChunk]:
      override def start(d: DataDescriptor[ByteChunk]): Unit = ()
      override def accept(c: ByteChunk): Unit = text.write(c.bytes, c.offset, c.length))
    finally bytes.close()
    val lines = String(text.toByteArray, UTF_8).linesIterator.zipWithIndex.map((t, i) => (i + 1L, t))
      .filter((n, _) => n >= sel._1 && n <= sel._2).toVector
    val root = VectorSchemaRoot.create(Schema(fields.asJava), ctx.allocator)
    root.allocateNew()
    lines.zipWithIndex.foreach { case ((n, t), i) =>
      root.getVector(0).asInstanceOf[BigIntVector].setSafe(i, n)
      root.getVector(1).asInstanceOf[VarCharVector].setSafe(i, t.getBytes(UTF_8))
    }
    root.setRowCount(lines.size)
    stream(access.describe(path).format, Vector(root))

  /** Blocks read from elsewhere (a remote node's stream), copied as they arrive. */
  def remoteView(kind: DataViewType[DataView[Selection, VectorSchemaRoot]],
                 read: (Selection, DataConsumer[VectorSchemaRoot], StreamContext) => Unit): Option[DataView[Selection, VectorSchemaRoot]] =
    Some((sel, ctx) =>
      val copies = Vector.newBuilder[VectorSchemaRoot]
      read(sel, new DataConsumer[VectorSchemaRoot]:
        override def start(d: DataDescriptor[VectorSchemaRoot]): Unit = ()
        override def accept(batch: VectorSchemaRoot): Unit =
          val copy = VectorSchemaRoot.create(batch.getSchema, ctx.allocator)
          copy.allocateNew()
          (0 until batch.getFieldVectors.size).foreach(i => (0 until batch.getRowCount).foreach(r => copy.getVector(i).copyFromSafe(r, r, batch.getVector(i))))
          copy.setRowCount(batch.getRowCount)
          copies += copy
      , ctx)
      stream("", copies.result()))

  private def stream(format: String, roots: Vector[VectorSchemaRoot]): ArrowDataStream[VectorSchemaRoot] = new ArrowDataStream[VectorSchemaRoot]:
    private val pending = roots.iterator
    def descriptor = DataDescriptor("lines", format, Some(Schema(fields.asJava)))
    def next() = pending.nextOption()
    def close(): Unit = roots.foreach(_.close())
