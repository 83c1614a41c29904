/*
 * Starts two nodes, b and then a, where a lists b as a task peer and authenticates to it with a
 * token that b issued. Jobs are then run through a's Flight exchange to check four things: a
 * single step placed on b, a whole job delegated to b, reads of b's items in several views, and
 * refusals. Each check looks at the returned frames and at the history records of one or both
 * nodes. The class lifecycle is per class, so both nodes and the client are built once and closed
 * together in stop.
 */
package dacp

import dacp.protocol.Metadata
import java.nio.file.{Files, Path}
import org.apache.arrow.flight.*
import org.apache.arrow.vector.VectorSchemaRoot
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import scala.jdk.CollectionConverters.*
import xstream.data.{Data, PluginSchemas}
import xstream.execution.{FileExecutionStoreProvider, OperatorFrame, StreamProtocol}

/** Jobs placed on a peer, delegated whole, and reading a peer's items (J8 across nodes, J6 on a peer). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CrossNodeTest:
  /**
   * b must exist first, because a's configuration embeds b's port and a token file that b signs.
   */
  private val b = TestNode(TestNode.standIns)
  private val tokenFile = Files.createTempFile("dacp-peer", ".token")
  Files.writeString(tokenFile, b.token("node-a", "runner"))
  private val peer = s"dacp://localhost:${b.port}"
  /**
   * Appends a peer list and a map from that peer to the token file onto the standIns config,
   * giving a outbound credentials for b.
   */
  private val a = TestNode(TestNode.standIns + s"task_peers: [\"$peer\"]\nremote_item_credentials: {\"$peer\": $tokenFile}\n")
  private val client = a.client(Some(a.token("rita", "runner")))
  private val readme = Files.readString(TestNode.data.resolve("public/readme.txt"))

  @AfterAll def stop(): Unit = { client.close(); a.close(); b.close() }

  /**
   * Starts the writer with an empty bytes-schema batch and completes it at once, since a job
   * request carries no input frames. It then drains the reader, decoding each batch into one
   * frame, until the stream ends.
   */
  private def run(yaml: String): Vector[OperatorFrame] =
    val ex = client.doExchange(FlightDescriptor.command(Metadata.OperatorRequest.newBuilder.setJobYaml(yaml).build.toByteArray))
    val root = VectorSchemaRoot.create(PluginSchemas.bytes, a.allocator)
    try
      ex.getWriter.start(root); ex.getWriter.completed()
      val out = Vector.newBuilder[OperatorFrame]
      while ex.getReader.next() do out += StreamProtocol.receive(ex.getReader.getRoot)
      out.result()
    finally { root.close(); ex.close() }
  private def kind(f: OperatorFrame) = StreamProtocol.header(f).path("type").asText
  /**
   * Concatenates the payloads of data frames; reduce throws when no data frame arrived, so an
   * empty result fails here rather than comparing as an empty string.
   */
  private def text(frames: Vector[OperatorFrame]) = String(frames.filter(kind(_) == "data").map(_.data).reduce(_ ++ _))
  /**
   * Reopens the node's history directory on each call, so records written by the latest run are
   * included.
   */
  private def records(node: TestNode) = FileExecutionStoreProvider().open(Map("directory" -> node.dir.resolve("history").toString), true).records
  /**
   * The read step runs locally by default; only the upper step gets the node field, which places
   * it on the given peer.
   */
  private def job(node: String, uri: String = "/demo/readme.txt") =
    s"steps:\n- {id: read, operator: item_source@1, params: {uri: '$uri', view: bytes}}\n" +
      s"- {id: up, operator: upper@1, node: '$node', inputs: {text: 'read:result'}}\noutputs: {loud: 'up:result'}\n"
  private def refused(body: => Any): FlightStatusCode =
    try { body; fail("expected a refusal") } catch case e: FlightRuntimeException => e.status.code

  @Test def stepRunsOnThePeerWithInputReadHere(): Unit =
    val frames = run(job(peer))
    assertEquals("complete", kind(frames.last))
    assertEquals(readme.toUpperCase, text(frames))
    val id = StreamProtocol.header(frames.head).path("execution_id").asText
    // On a, the job is recorded as isolated_steps; b holds a record for step up whose
    // parent_execution_id is a's execution id, taken from the first frame's header.
    assertEquals("isolated_steps", records(a).find(_.path("record_id").asText == id).get.path("execution_mode").asText)
    assertTrue(records(b).exists(r => r.path("parent_execution_id").asText == id && r.path("task_id").asText == "up"))

  @Test def jobOnThePeerIsDelegatedWhole(): Unit =
    // The job template has one params key, on the read step, so this replace places the read step
    // on the peer too; together with the peer URI, the whole job goes to b.
    val yaml = job(peer, s"$peer/demo/readme.txt").replace("params:", s"node: '$peer', params:")
    val frames = run(yaml)
    assertEquals(readme.toUpperCase, text(frames))
    assertEquals("delegated_job", records(a).find(_.path("job_yaml").asText == yaml).get.path("execution_mode").asText)

  @Test def readsThePeersItems(): Unit =
    val yaml = s"steps:\n- {id: read, operator: item_source@1, params: {uri: '$peer/demo/scores.arrow', view: records}}\noutputs: {rows: 'read:result'}\n"
    val frames = run(yaml)
    val batches = frames.filter(kind(_) == "data").map(f => TestNode.batch(f.data, a.allocator))
    try assertEquals(6, batches.map(_.getRowCount).sum) finally batches.foreach(_.close())
    // The same item read as bytes must match the file exactly; read as lines, each row carries one
    // line in column 1.
    assertEquals(readme, text(run(yaml.replace("scores.arrow", "readme.txt").replace("records", "bytes"))))
    val lines = run(yaml.replace("scores.arrow", "readme.txt").replace("records", "lines")).filter(kind(_) == "data").map(f => TestNode.batch(f.data, a.allocator))
    try assertEquals(readme.linesIterator.toVector, lines.flatMap(r => (0 until r.getRowCount).map(r.getVector(1).getObject(_).toString)))
    finally lines.foreach(_.close())

  @Test def refusesOutsidePeersAndPrivateDataAndInfersOnThePeer(): Unit =
    // Port 1 is not in task_peers, so placing a step there is refused as UNAUTHORIZED.
    assertEquals(FlightStatusCode.UNAUTHORIZED, refused(run(job("dacp://localhost:1"))))
    // TaskService reports the peer's refusal of private data as a failed job.
    assertEquals(FlightStatusCode.INTERNAL, refused(run(job(peer, s"$peer/staff/readme.txt"))))
    // Inference of a job with a step placed on the peer still returns a txt format for output
    // loud.
    val inferred = Data.mapper.readTree(a.action(client, "dacp.infer_job",
      Data.mapper.writeValueAsBytes(Data.mapper.createObjectNode().put("job_yaml", job(peer)))))
    assertEquals("txt", inferred.path("outputs").path("loud").path("formats").get(0).asText)
