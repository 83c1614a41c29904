/*
 * Starts one node on a port picked in advance and calls the dacp.infer and dacp.infer_job Flight
 * actions with a runner token. Inference is checked for item sources, with and without an SQL
 * projection, for an operator given its input structure, and for every step of the example job.
 * Bad requests are checked for their Flight status codes. The class lifecycle is per class, so the
 * node and client are shared by all tests and closed in stop.
 */
package dacp

import java.nio.file.{Files, Path}
import org.apache.arrow.flight.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import scala.jdk.CollectionConverters.*
import xstream.data.Data
import xstream.execution.StructureInference

/** Structure inference: dacp.infer and dacp.infer_job (J6). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InferenceTest:
  /**
   * The port is picked before the node starts because the input prefix in its config must name the
   * node's own address.
   */
  private val port = TestNode.freePort()
  private val node = TestNode(s"task_input_prefixes: [\"dacp://localhost:$port/demo\"]\n" + TestNode.standIns, port)
  private val client = node.client(Some(node.token("rita", "runner")))

  @AfterAll def stop(): Unit = { client.close(); node.close() }

  /**
   * Sends the raw JSON body as the action payload and parses the reply; a different client can be
   * passed to test other roles.
   */
  private def infer(kind: String, body: String, c: FlightClient = client) =
    Data.mapper.readTree(node.action(c, kind, body.getBytes))
  private def refused(kind: String, body: Array[Byte]): FlightStatusCode =
    try { node.action(client, kind, body); fail("expected a refusal") } catch case e: FlightRuntimeException => e.status.code

  @Test def infersItemsAndOperators(): Unit =
    // An Arrow item read as records infers view records, format arrow and state known, with the
    // file's four columns as schema fields.
    val records = infer("dacp.infer", """{"operator": "item_source@1", "inputs": {}, "params": {"uri": "/demo/scores.arrow"}}""").path("outputs").path("result")
    assertEquals(Vector("records", "arrow", "known"), Vector(records.path("views").get(0).asText, records.path("formats").get(0).asText, records.path("state").asText))
    assertEquals(Vector("id", "name", "score", "active"), records.path("schema").path("fields").elements.asScala.map(_.path("name").asText).toVector)
    // The SELECT name projection cuts the inferred schema to one field.
    val projected = infer("dacp.infer", """{"operator": "item_source@1", "inputs": {}, "params": {"uri": "/demo/scores.arrow", "sql": "SELECT name"}}""")
    assertEquals(1, projected.path("outputs").path("result").path("schema").path("fields").size)
    val bytes = infer("dacp.infer", """{"operator": "item_source@1", "inputs": {}, "params": {"uri": "/demo/reports/summary.csv", "view": "bytes"}}""").path("outputs").path("result")
    assertEquals(("bytes", "known"), (bytes.path("views").get(0).asText, bytes.path("state").asText))
    // For an operator, inference starts from the declared structure of its inputs: a known txt
    // bytes input yields a txt result.
    val op = infer("dacp.infer", """{"operator": "upper@1", "params": {}, "inputs": {"text": {"views": ["bytes"], "formats": ["txt"], "state": "known"}}}""")
    assertEquals("txt", op.path("outputs").path("result").path("formats").get(0).asText)

  @Test def infersEveryStepOfAJob(): Unit =
    val body = Data.mapper.createObjectNode().put("job_yaml", Files.readString(Path.of("examples/job.yaml")))
    val n = infer("dacp.infer_job", body.toString)
    assertEquals(Set("read", "upper"), n.path("steps").fieldNames.asScala.toSet)
    assertEquals("bytes", n.path("steps").path("read").path("outputs").path("result").path("views").get(0).asText)
    assertEquals("txt", n.path("outputs").path("shouted").path("formats").get(0).asText)

  @Test def refusesBadRequests(): Unit =
    // A body of spaces one byte over MaxBytes is refused as INVALID_ARGUMENT.
    assertEquals(FlightStatusCode.INVALID_ARGUMENT, refused("dacp.infer", Array.fill(StructureInference.MaxBytes + 1)(' '.toByte)))
    assertEquals(FlightStatusCode.INVALID_ARGUMENT, refused("dacp.infer", """{"operator": "upper@1", "inputs": {}, "params": {}, "extra": 1}""".getBytes))
    // Adds a node line before the step's title, placing that step on a peer the node does not
    // list, which is refused as UNAUTHORIZED.
    val placed = Data.mapper.createObjectNode().put("job_yaml", Files.readString(Path.of("examples/job.yaml")).replace("title:", "node: dacp://elsewhere:9999\n    title:"))
    assertEquals(FlightStatusCode.UNAUTHORIZED, refused("dacp.infer_job", placed.toString.getBytes))
    // A client holding a reader token is refused even a plain operator inference.
    val reader = node.client(Some(node.token("rudi", "reader")))
    try assertThrows(classOf[FlightRuntimeException], () => infer("dacp.infer", """{"operator": "upper@1", "inputs": {}, "params": {}}""", reader))
    finally reader.close()

