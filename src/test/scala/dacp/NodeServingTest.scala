/*
 * Exercises one running node through an Arrow Flight client over TLS: discovery, reads of records,
 * bytes and scans, caller-dependent capabilities, refusals, access logging and config validation.
 * The PER_CLASS lifecycle builds one node and one runner-token client that every test shares, so
 * side effects such as new tokens and access-log lines carry over between tests. The helpers wrap
 * Flight calls: code turns an expected failure into its status code, rows drains and closes a
 * stream, and ticket fetches the first endpoint ticket for a path. stop closes the client and then
 * the node after all tests.
 */
package dacp

import com.google.protobuf.ByteString
import dacp.protocol.Metadata
import java.nio.file.{Files, Path}
import org.apache.arrow.flight.*
import org.apache.arrow.vector.{BigIntVector, VarBinaryVector, VarCharVector, VectorSchemaRoot}
import org.apache.arrow.vector.ipc.ArrowFileReader
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import scala.jdk.CollectionConverters.*
import xstream.data.{Literal, Predicate, Scan}

/** A node started from YAML, read by a Flight client over TLS (J1-J3, J5, J12, J14, J15). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NodeServingTest:
  /**
   * Built once for the class; its constructor writes the config and starts the server, so every
   * test can assume it is already serving.
   */
  private val node = TestNode()
  /**
   * Tokens are minted by admin commands on the node's credential directory; the runner role
   * reports job_submit as true, while the reader role is refused job submission below.
   */
  private val runner = node.token("rita", "runner")
  private val reader = node.token("rudi", "reader")
  /**
   * Carries the runner token and the client certificate; tests that need another identity open and
   * close their own client.
   */
  private val client = node.client(Some(runner))

  /**
   * The client uses the node's allocator, so it is closed before the node closes that allocator.
   */
  @AfterAll def stop(): Unit = { client.close(); node.close() }

  /**
   * If body completes, fail throws an assertion error that this catch does not match, so the test
   * fails instead of returning a code.
   */
  private def code(body: => Any): FlightStatusCode =
    try { body; fail("expected a Flight error") } catch case e: FlightRuntimeException => e.status.code

  /**
   * The root is reused between next calls, so each row's values are copied out with getObject
   * before advancing; finally closes the stream even when a refusal arrives mid-read.
   */
  private def rows(stream: FlightStream): Vector[Vector[AnyRef]] =
    try
      val out = Vector.newBuilder[Vector[AnyRef]]
      while stream.next() do
        val root = stream.getRoot
        (0 until root.getRowCount).foreach(r => out += root.getFieldVectors.asScala.map(_.getObject(r)).toVector)
      out.result()
    finally stream.close()

  /**
   * Assumes the descriptor has at least one endpoint.
   */
  private def ticket(path: String*): Ticket =
    client.getInfo(FlightDescriptor.path(path*)).getEndpoints.get(0).getTicket

  @Test def discoversDatasetsItemsAndCounts(): Unit =
    // The assertion expects datasets in name order, and the private staff dataset is still listed
    // to a runner although its bytes are refused later.
    assertEquals(Vector("archive", "demo", "staff"), client.listFlights(Criteria.ALL).asScala.map(i =>
      Metadata.DataSet.parseFrom(i.getAppMetadata).getName).toVector)
    val directory = Metadata.Directory.parseFrom(node.action(client, "dacp.catalog"))
    assertTrue(directory.getComplete)
    assertEquals(3, directory.getDatasetsCount)
    val demo = Metadata.DataSet.parseFrom(client.getInfo(FlightDescriptor.path("datasets", "demo")).getAppMetadata)
    // Items are listed recursively, including the /reports folder itself; the list view below
    // returns only a folder's children.
    assertEquals(Set("/readme.txt", "/reports", "/reports/summary.csv", "/scores.arrow"), demo.getItemsList.asScala.map(_.getPath).toSet)
    val folder = Metadata.DataSet.parseFrom(client.getInfo(FlightDescriptor.path("datasets", "demo", "list", "/reports")).getAppMetadata)
    assertEquals(Vector("/reports/summary.csv"), folder.getItemsList.asScala.map(_.getPath).toVector)
    val count = Metadata.Item.parseFrom(client.getInfo(FlightDescriptor.path("datasets", "demo", "count", "/scores.arrow")).getAppMetadata)
    assertEquals(6L, count.getRecordCount)
    val info = client.getInfo(FlightDescriptor.path("datasets", "demo", "/scores.arrow"))
    assertEquals(Vector("id", "name", "score", "active"), info.getSchemaOptional.get.getFields.asScala.map(_.getName).toVector)
    // The ticket bytes are a serialized Metadata.Ticket, and an Arrow file item defaults to the
    // records view.
    assertEquals("records", Metadata.Ticket.parseFrom(info.getEndpoints.get(0).getTicket.getBytes).getView)

  @Test def readsRecordsBytesAndScans(): Unit =
    // The expected rows come from the file itself, read with the node's allocator; finally closes
    // the reader.
    val file = ArrowFileReader(Files.newByteChannel(TestNode.data.resolve("public/scores.arrow")), node.allocator)
    val expected = try
      val out = Vector.newBuilder[Vector[AnyRef]]
      file.getRecordBlocks.asScala.foreach { b =>
        file.loadRecordBatch(b); val root = file.getVectorSchemaRoot
        (0 until root.getRowCount).foreach(r => out += root.getFieldVectors.asScala.map(_.getObject(r)).toVector)
      }
      out.result()
    finally file.close()
    assertEquals(expected, rows(client.getStream(ticket("datasets", "demo", "/scores.arrow"))))
    // In the bytes view each row holds a binary chunk, and the chunks are concatenated in order to
    // rebuild the file.
    val bytesTicket = Metadata.Ticket.newBuilder().setDataset("demo").setItem("/readme.txt").setView("bytes").build()
    val stream = client.getStream(Ticket(bytesTicket.toByteArray))
    val text = rows(stream).map(_.head.asInstanceOf[Array[Byte]]).reduce(_ ++ _)
    assertArrayEquals(Files.readAllBytes(TestNode.data.resolve("public/readme.txt")), text)
    // Keeps rows with score at least 80, compared as a float64 literal, projects only name and
    // limits the result to two rows.
    val scan = Scan(Some(Predicate("ge", "score", Vector(Literal("float64", "80")), Vector())), Some(Vector("name")), Some(2L))
    val scanned = rows(client.getStream(Ticket(Metadata.Ticket.newBuilder().setDataset("demo").setItem("/scores.arrow")
      .setView("records").setScan(ScanProtocol.encode(scan)).build().toByteArray)))
    // The expected value applies the same filter locally: column 2 is score and column 1 is name,
    // and take(2) mirrors the limit, so the server must keep file order.
    assertEquals(expected.filter(_(2).asInstanceOf[Double] >= 80).take(2).map(r => Vector(r(1).toString)), scanned.map(r => Vector(r.head.toString)))

  @Test def capabilitiesFollowTheCaller(): Unit =
    val caps = xstream.data.Data.mapper.readTree(node.action(client, "dacp.capabilities"))
    assertTrue(caps.path("permissions").path("job_submit").asBoolean)
    assertTrue(caps.path("executors").isArray)
    // The reader-token client sees job_submit false; finally closes it even if the assertion
    // fails.
    val asReader = node.client(Some(reader))
    try assertFalse(xstream.data.Data.mapper.readTree(node.action(asReader, "dacp.capabilities")).path("permissions").path("job_submit").asBoolean)
    finally asReader.close()

  /**
   * Each refusal maps to its own Flight status: unknown dataset, path traversal, private data,
   * missing credentials, insufficient role and revoked token.
   */
  @Test def refusesWhatTheRulesForbid(): Unit =
    assertEquals(FlightStatusCode.NOT_FOUND, code(client.getInfo(FlightDescriptor.path("datasets", "nope"))))
    val bad = assertThrows(classOf[FlightRuntimeException], () => client.getInfo(FlightDescriptor.path("datasets", "demo", "/a/../b")))
    // A dot-dot segment is refused with exactly this message.
    assertEquals((FlightStatusCode.INVALID_ARGUMENT, "invalid logical path"), (bad.status.code, bad.getMessage))
    val privateTicket = Metadata.Ticket.newBuilder().setDataset("staff").setItem("/readme.txt").setView("bytes").build()
    // The refusal may only surface on the first next, so the whole read runs inside code.
    assertEquals(FlightStatusCode.UNAUTHORIZED, code(rows(client.getStream(Ticket(privateTicket.toByteArray)))))
    // Embargoed data is readable once its public_at has passed.
    assertFalse(rows(client.getStream(ticket("datasets", "archive", "/scores.arrow"))).isEmpty)
    // Without a token or client certificate the call fails authentication; toVector forces the
    // lazy listing so the error is raised inside code.
    val anonymous = node.client(None, certificate = false)
    try assertEquals(FlightStatusCode.UNAUTHENTICATED, code(anonymous.listFlights(Criteria.ALL).asScala.toVector))
    finally anonymous.close()
    val asReader = node.client(Some(reader))
    try
      // Job submission over doExchange needs the runner role; the reader's refusal shows on the
      // first read from the exchange.
      val exchange = asReader.doExchange(FlightDescriptor.command(Metadata.OperatorRequest.newBuilder.setJobYaml("name: x").build.toByteArray))
      assertEquals(FlightStatusCode.UNAUTHORIZED, code(exchange.getReader.next()))
    finally asReader.close()
    val revoked = node.token("otto", "runner")
    // The revoked token's credential is found by subject and kind token in list-credentials; after
    // revocation the same token fails authentication on the running node.
    val id = node.admin("list-credentials").find(c => c.path("subject").asText == "otto" && c.path("kind").asText == "token").get.path("credential_id").asText
    node.admin("revoke-credential", id)
    val asRevoked = node.client(Some(revoked))
    try assertEquals(FlightStatusCode.UNAUTHENTICATED, code(asRevoked.listFlights(Criteria.ALL).asScala.toVector))
    finally asRevoked.close()

  @Test def writesOneAccessLogLinePerRequest(): Unit =
    val logDir = node.dir.resolve("access")
    // Sums the line counts of every file in the access-log directory, so the total does not depend
    // on how the log is split across files.
    def lines() = Files.list(logDir).iterator.asScala.map(p => Files.readAllLines(p).size).sum
    val before = lines()
    client.listFlights(Criteria.ALL).asScala.toVector
    client.getInfo(FlightDescriptor.path("datasets", "demo"))
    // Writes may lag the responses, so eventually polls for up to five seconds; the exact equality
    // also rules out extra lines for the two requests.
    assertEquals(before + 2, TestNode.eventually(lines())(_ >= before + 2))

  @Test def badConfigFailsTheLoad(): Unit =
    val dir = Files.createTempDirectory("dacp-bad")
    // Every required key is present and only colour is unknown; build must report that key even
    // though the certificate paths are not real files.
    Files.writeString(dir.resolve("a.yaml"), "host: 127.0.0.1\nport: 1\npublic_host: x\ntls_cert: a\ntls_key: b\ntls_ca: c\ncolour: blue\n")
    val e = assertThrows(classOf[IllegalArgumentException], () => DacpServer.builder().configFile(dir.resolve("a.yaml")).build())
    assertTrue(e.getMessage.contains("unknown server setting"))
