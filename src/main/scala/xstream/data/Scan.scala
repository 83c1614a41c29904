/*
 * Holds the scan model (Literal, Predicate, Scan) and turns it into row tests over Arrow vectors.
 * Scan.bind resolves the projection against a schema and has Scans.compile fold the predicate tree
 * into one closure over (root, row), with `comparator` picking the comparison by Arrow column
 * type. ScannedRecords wraps a records stream, copies matching rows of the projected columns into
 * one reused output root and counts the limit down across batches. Invalid scans throw ScanFailure
 * at bind time, before any batch is read.
 */
package xstream.data

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{BaseIntVector, BitVector, FieldVector, FloatingPointVector, VectorSchemaRoot}
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, Schema}

import scala.jdk.CollectionConverters.*

/** A typed literal; `kind` is string, int64, float64 or bool and `value` its text. */
final case class Literal(kind: String, value: String)

/**
 * A row filter. Comparisons (eq ne lt le gt ge) take one value, `in` one or more, `is_null` none;
 * `and`/`or` combine one or more children, `not` exactly one. Logical ops have an empty column.
 * Comparisons with a null cell are false.
 */
final case class Predicate(op: String, column: String, values: Seq[Literal], children: Seq[Predicate])

/** Filter, projection (None = every column, in schema order) and row limit over a records item. */
final case class Scan(predicate: Option[Predicate], columns: Option[Seq[String]], limit: Option[Long]):
  /** Checks the scan against `schema`; an unknown column, op or bad literal throws ScanFailure. */
  def bind(schema: Schema): BoundScan = ScanFailure.validate:
    val fields = schema.getFields.asScala.toVector
    // Takes the first field with that name.
    def index(column: String): Int =
      val i = fields.indexWhere(_.getName == column)
      Scans.ensure(i >= 0, s"unknown column: $column")
      i
    // With no projection every field is selected, in schema order.
    val selected = columns.map(_.toVector).getOrElse(fields.map(_.getName))
    // A repeated name, as in SELECT a, a, is refused.
    Scans.ensure(selected.distinct.size == selected.size, "duplicate column in projection")
    val indices = selected.map(index)
    Scans.ensure(limit.forall(_ >= 0), "limit must not be negative")
    // Without a predicate every row matches.
    val test = predicate.map(p => Scans.compile(p, fields, index, 0)).getOrElse((_: VectorSchemaRoot, _: Int) => true)
    // The output schema keeps the input's custom metadata, with fields in projection order.
    BoundScan(new Schema(indices.map(fields).asJava, schema.getCustomMetadata), indices, test, limit)

/** A scan checked against a schema. `outputSchema` holds the projected columns. */
final class BoundScan private[data] (
    val outputSchema: Schema,
    private[data] val columns: Vector[Int],
    private[data] val matches: (VectorSchemaRoot, Int) => Boolean,
    private[data] val limit: Option[Long]
)

private[data] object Scans:
  val MaxDepth = 64

  /**
   * `message` is by-name, so the text is built only when the check fails.
   */
  def ensure(condition: Boolean, message: => String): Unit =
    if !condition then throw ScanFailure(message)

  /**
   * A scan with no filter, projection or limit lets callers stream batches unchanged.
   */
  def isAll(scan: Scan): Boolean = scan.predicate.isEmpty && scan.columns.isEmpty && scan.limit.isEmpty

  /**
   * All checks run here once, so a bad column or literal anywhere in the tree fails the bind
   * rather than a row test.
   */
  def compile(p: Predicate, fields: Vector[Field], index: String => Int, depth: Int): (VectorSchemaRoot, Int) => Boolean =
    ensure(depth <= MaxDepth, "predicate is too complex")
    p.op match
      case "and" | "or" | "not" =>
        ensure(p.column.isEmpty && p.values.isEmpty, s"${p.op} takes only child predicates")
        val children = p.children.toVector.map(compile(_, fields, index, depth + 1))
        p.op match
          case "and" =>
            ensure(children.nonEmpty, "and requires child predicates")
            (r, i) => children.forall(_(r, i))
          case "or" =>
            ensure(children.nonEmpty, "or requires child predicates")
            (r, i) => children.exists(_(r, i))
          case _ =>
            ensure(children.size == 1, "not requires one child predicate")
            val child = children.head
            (r, i) => !child(r, i)
      case "is_null" =>
        ensure(p.values.isEmpty && p.children.isEmpty, "is_null takes no values")
        val c = index(p.column)
        (r, i) => r.getVector(c).isNull(i)
      case "in" =>
        ensure(p.values.nonEmpty && p.children.isEmpty, "in requires values")
        val c = index(p.column)
        val comparisons = p.values.toVector.map(comparator(fields(c), _))
        (r, i) =>
          val v = r.getVector(c)
          // A null cell never matches; otherwise a match needs any literal to compare equal.
          !v.isNull(i) && comparisons.exists(_(v, i) == 0)
      case op @ ("eq" | "ne" | "lt" | "le" | "gt" | "ge") =>
        ensure(p.values.size == 1 && p.children.isEmpty, s"$op requires one value")
        val c = index(p.column)
        val compare = comparator(fields(c), p.values.head)
        val accept: Int => Boolean = op match
          case "eq" => _ == 0
          case "ne" => _ != 0
          case "lt" => _ < 0
          case "le" => _ <= 0
          case "gt" => _ > 0
          case _ => _ >= 0
        (r, i) =>
          val v = r.getVector(c)
          // Null cells fail every comparison, ne included, so a null passes NOT (a = 1) but not a
          // != 1.
          !v.isNull(i) && accept(compare(v, i))
      case other => throw ScanFailure(s"unsupported predicate op: $other")

  /** Compares the (non-null) cell of a column with a literal: negative, zero or positive. */
  private def comparator(field: Field, literal: Literal): (FieldVector, Int) => Int =
    ensure(Set("string", "int64", "float64", "bool")(literal.kind), s"unsupported literal type: ${literal.kind}")
    def mismatch = throw ScanFailure(s"${literal.kind} literal does not match column ${field.getName}")
    def long = literal.value.toLongOption.getOrElse(throw ScanFailure(s"invalid int64 literal: ${literal.value}"))
    def double = literal.value.toDoubleOption.getOrElse(throw ScanFailure(s"invalid float64 literal: ${literal.value}"))
    field.getType match
      case _: ArrowType.Int => literal.kind match
        case "int64" =>
          // An int64 literal compares as long; with a float64 literal the cell is widened, so a
          // cell of 3 against 2.5 gives Double.compare(3.0, 2.5) > 0.
          val x = long
          (v, i) => java.lang.Long.compare(v.asInstanceOf[BaseIntVector].getValueAsLong(i), x)
        case "float64" =>
          val x = double
          (v, i) => java.lang.Double.compare(v.asInstanceOf[BaseIntVector].getValueAsLong(i).toDouble, x)
        case _ => mismatch
      case _: ArrowType.FloatingPoint => literal.kind match
        case "int64" | "float64" =>
          // On a floating-point column an int64 literal is widened to double.
          val x = if literal.kind == "int64" then long.toDouble else double
          (v, i) => java.lang.Double.compare(v.asInstanceOf[FloatingPointVector].getValueAsDouble(i), x)
        case _ => mismatch
      case _: ArrowType.Utf8 | _: ArrowType.LargeUtf8 => literal.kind match
        case "string" =>
          // Strings compare by String.compareTo, that is by UTF-16 code units.
          val x = literal.value
          (v, i) => v.getObject(i).toString.compareTo(x)
        case _ => mismatch
      case _: ArrowType.Bool => literal.kind match
        case "bool" =>
          // Only the lower-case forms are accepted; ItemSql produces them.
          val x = literal.value match
            case "true" => true
            case "false" => false
            case other => throw ScanFailure(s"invalid bool literal: $other")
          (v, i) => java.lang.Boolean.compare(v.asInstanceOf[BitVector].get(i) == 1, x)
        case _ => mismatch
      case t => throw ScanFailure(s"column ${field.getName} of type $t cannot be compared")

/**
 * Applies a bound scan to a records stream: rows that match, projected, up to the limit. Batches
 * left without rows are skipped. Closing closes the source.
 */
private[data] final class ScannedRecords(source: ArrowDataStream[VectorSchemaRoot], scan: Scan, allocator: BufferAllocator)
    extends ArrowDataStream[VectorSchemaRoot]:
  /**
   * Binding in the constructor makes an invalid scan fail before the first batch is read.
   */
  private val bound = scan.bind(source.descriptor.schema.getOrElse(throw ScanFailure("records view has no schema")))
  val descriptor: DataDescriptor[VectorSchemaRoot] = source.descriptor.copy(schema = Some(bound.outputSchema))
  /**
   * One output root, reused by every `next`; the block it returns is refilled by the following
   * call.
   */
  private val out = VectorSchemaRoot.create(bound.outputSchema, allocator)
  /**
   * No limit means Long.MaxValue, which the loop never reaches.
   */
  private var remaining = bound.limit.getOrElse(Long.MaxValue)

  def next(): Option[VectorSchemaRoot] =
    // Reads source batches until one yields rows; once the limit is used up it returns None
    // without reading further.
    while remaining > 0 do
      source.next() match
        case None => return None
        case Some(in) =>
          // Gives the output vectors new buffers before this batch's rows are copied in.
          out.allocateNew()
          var n = 0
          var row = 0
          // Example: with limit 5 and 3 rows already returned, remaining is 2, so at most 2 rows
          // of this batch are copied.
          while row < in.getRowCount && n < remaining do
            if bound.matches(in, row) then
              var j = 0
              while j < bound.columns.size do
                out.getVector(j).copyFromSafe(row, n, in.getVector(bound.columns(j)))
                j += 1
              n += 1
            row += 1
          out.setRowCount(n)
          // A batch with no matching rows is skipped instead of being returned empty.
          if n > 0 then
            remaining -= n
            return Some(out)
    None

  def close(): Unit =
    // The source is closed even when closing the output root throws.
    try out.close() finally source.close()
