package dacp

import java.time.Instant
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import scala.jdk.CollectionConverters.*
import xstream.data.*

/** The data rules reads rest on: publication, scans and SQL, paths and names. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DataRulesTest:
  private val node = TestNode()
  private val config = Config.load(node.dir.resolve("server.yaml"))
  private val access = config.openDataset("demo")

  @AfterAll def stop(): Unit = { access.close(); config.close(); node.close() }

  /** The values of column `name` in the rows a scan returns. */
  private def scan(s: Scan, column: String = "id"): Vector[AnyRef] =
    val out = Vector.newBuilder[AnyRef]
    var root: VectorSchemaRoot = null
    BatchStreams.scan(access, "/scores.arrow", s, node.allocator, new BatchReceiver:
      def start(r: VectorSchemaRoot, d: DictionaryProvider, o: IpcOption): Unit = root = r
      def putNext(): Unit = (0 until root.getRowCount).foreach(i => out += root.getVector(column).getObject(i))
      def completed(): Unit = (), () => ())
    out.result()
  private def sql(q: String, column: String = "id") = scan(ItemSql.parse(q), column).map(_.toString.toLong)

  @Test def publicationPolicies(): Unit =
    assertFalse(DatasetPublication.parse("{}").readable())
    assertTrue(DatasetPublication.parse("""{"publication": {"policy": "public"}}""").readable())
    val embargo = DatasetPublication.parse("""{"publication": {"policy": "embargoed", "public_at": "2030-01-01T00:00:00Z"}}""")
    assertFalse(embargo.readable(Instant.parse("2029-12-31T23:59:59Z")))
    assertTrue(embargo.readable(Instant.parse("2030-01-01T00:00:00Z")))
    Seq("""{"publication": {"policy": "embargoed"}}""", """{"publication": {"policy": "open"}}""", """{"publication": {"policy": "public", "x": 1}}""")
      .foreach(d => assertThrows(classOf[IllegalArgumentException], () => DatasetPublication.parse(d)))

  @Test def scansFilterProjectAndLimit(): Unit =
    val all = sql("SELECT *")
    assertEquals(6, all.size)
    assertEquals(Vector(2L, 4L), sql("SELECT id WHERE id IN (2, 4)"))
    assertEquals(all.filterNot(Set(1L)).take(2), sql("SELECT id WHERE NOT id = 1 LIMIT 2"))
    assertEquals(sql("SELECT id WHERE (active = true AND score >= 80) OR name IS NULL"),
      sql("SELECT id WHERE active = true AND score >= 80").concat(sql("SELECT id WHERE name IS NULL")).distinct.sorted)
    assertEquals(Vector(), scan(Scan(None, Some(Vector("id")), Some(0L))))

  @Test def badScansFailAsScanFailure(): Unit =
    Seq(Scan(None, Some(Vector("nope")), None), Scan(Some(Predicate("like", "name", Vector(Literal("string", "a")), Vector())), None, None),
        Scan(Some(Predicate("eq", "id", Vector(Literal("string", "x")), Vector())), None, None))
      .foreach(s => assertThrows(classOf[ScanFailure], () => scan(s)))
    Seq("SELECT", "SELECT id WHERE", "SELECT id LIMIT x", "SELECT id FROM t").foreach(q => assertThrows(classOf[ScanFailure], () => ItemSql.parse(q)))

  @Test def pathsAndNames(): Unit =
    assertEquals("/a/b.txt", LogicalPath.validate("/a/b.txt"))
    assertEquals("requirement failed: expected absolute logical path", assertThrows(classOf[IllegalArgumentException], () => LogicalPath.validate("a")).getMessage)
    Seq("/a//b", "/a/../b", "/./a", "/a\u0001").foreach(p =>
      assertEquals("requirement failed: invalid logical path", assertThrows(classOf[IllegalArgumentException], () => LogicalPath.validate(p)).getMessage))
    assertEquals("requirement failed: listing requires a folder", assertThrows(classOf[IllegalArgumentException], () => access.list("/readme.txt")).getMessage)
    DatasetNames.validate("sales-2024.v1")
    Seq("", "Sales", "-x", "a" * 64, "a/b").foreach(n => assertThrows(classOf[IllegalArgumentException], () => DatasetNames.validate(n)))
    assertThrows(classOf[DatasetNotFound], () => config.openDataset("nothing"))
    assertThrows(classOf[java.io.FileNotFoundException], () => access.describe("/missing.txt"))
