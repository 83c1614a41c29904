/*
 * Fills a node's file-based history with three records: a succeeded client job carrying the
 * example job YAML, a succeeded step record pointing to that job, and a union execution still
 * preparing. It then queries the node's web pages, its JSON API and the Admin history commands
 * against these records. The tests check newest-first order, source filtering, paging, rejection
 * of bad queries, and the step graph built from the stored job YAML. The class lifecycle is per
 * class, so the records are created once for all tests.
 */
package dacp

import com.fasterxml.jackson.databind.JsonNode
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import scala.jdk.CollectionConverters.*
import xstream.data.Data
import xstream.engine.ExecutionHistory
import xstream.execution.FileExecutionStoreProvider

/** The dashboard's pages and API over recorded executions (J10), and the history commands (J13). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DashboardTest:
  private val node = TestNode()
  private val historyDir = node.dir.resolve("history")
  private val history = ExecutionHistory(FileExecutionStoreProvider().open(Map("directory" -> historyDir.toString), false))
  /**
   * begin returns a handle whose id the assertions compare later; update stores the job YAML,
   * which the execution graph endpoint needs to list steps and outputs.
   */
  private val job = history.begin("dacp_exchange", audit = Data.mapper.createObjectNode().put("owner", "rita"))
  job.update("succeeded", Data.mapper.createObjectNode().put("job_yaml", Files.readString(Path.of("examples/job.yaml"))))
  /**
   * A job_task record linked through parent_record_id: it never appears in the history list, and
   * it shows up as the single step record of the job, giving the upper step its succeeded state.
   */
  private val step = history.begin("job_task", Data.mapper.createObjectNode().put("parent_record_id", job.id).put("task_id", "upper"))
  step.update("succeeded")
  // Created a few milliseconds later, so newest-first order does not fall to the record_id tie-break.
  Thread.sleep(5)
  private val union = history.begin("union_execution", Data.mapper.createObjectNode().put("union_id", "u1"), initialState = "preparing")
  private val http = HttpClient.newHttpClient()

  @AfterAll def stop(): Unit = node.close()

  /**
   * Sends no body with any method, so the same helper also checks that POST on a page returns 405.
   */
  private def get(path: String, method: String = "GET"): HttpResponse[String] =
    http.send(HttpRequest.newBuilder(URI(s"http://127.0.0.1:${node.server.webPort.get}$path")).method(method, HttpRequest.BodyPublishers.noBody()).build(),
      HttpResponse.BodyHandlers.ofString())
  /**
   * Fails with the path as the message unless the status is 200, then parses the body as JSON.
   */
  private def json(path: String): JsonNode =
    val r = get(path); assertEquals(200, r.statusCode, path); Data.mapper.readTree(r.body)

  @Test def pagesAndAssetsAreServed(): Unit =
    Seq("/", "/datasets", "/s3", "/job?id=x", "/app.js", "/dag.js", "/style.css", "/vendor/g6-5.1.1.min.js").foreach(p => assertEquals(200, get(p).statusCode, p))
    assertEquals(405, get("/", "POST").statusCode)
    assertEquals(404, get("/nothing").statusCode)

  @Test def apiShowsTheNodeAndItsHistory(): Unit =
    assertEquals(2, json("/api/overview").path("capacity").asInt)
    assertEquals(Vector("archive", "demo", "staff"), json("/api/datasets").path("datasets").elements.asScala.map(_.path("name").asText).toVector)
    assertTrue(json("/api/s3").path("enabled").asBoolean)
    val all = json("/api/history").path("records").elements.asScala.map(_.path("record_id").asText).toVector
    // The list is newest first: the union record, created after the sleep, comes before the job,
    // and the step record is left out.
    assertEquals(Vector(union.id, job.id), all)
    // Filtering by source client keeps only the client job and drops the union execution.
    assertEquals(Vector(job.id), json("/api/history?source=client").path("records").elements.asScala.map(_.path("record_id").asText).toVector)
    // offset=1 with limit=1 skips the union record and returns exactly the job.
    assertEquals(Vector(job.id), json("/api/history?offset=1&limit=1").path("records").elements.asScala.map(_.path("record_id").asText).toVector)
    // A zero limit, an unknown source, a repeated parameter and any parameter on overview are all
    // answered with 400.
    Seq("/api/history?limit=0", "/api/history?source=mine", "/api/history?limit=1&limit=2", "/api/overview?x=1").foreach(p => assertEquals(400, get(p).statusCode, p))
    val graph = json(s"/api/executions/${job.id}")
    // Steps read and upper come from the stored YAML; upper's input names port text, fed from the
    // read step's result port.
    assertEquals(Vector("read", "upper"), graph.path("graph_steps").elements.asScala.map(_.path("id").asText).toVector)
    assertEquals("succeeded", graph.path("graph_steps").get(1).path("state").asText)
    val input = graph.path("graph_steps").get(1).path("inputs").get(0)
    assertEquals(("text", "read", "result"), (input.path("port").asText, input.path("task").asText, input.path("output_port").asText))
    assertEquals("upper", graph.path("graph_outputs").path("shouted").path("task").asText)
    assertEquals(1, graph.path("step_records").size)
    assertEquals(404, get("/api/executions/unknown").statusCode)

  @Test def historyCommandsPrintRecords(): Unit =
    def admin(args: String*) =
      val out = ByteArrayOutputStream(); Console.withOut(out)(Admin.main(args.toArray)); out.toString
    // With the numeric arguments 0 and 2, list-history prints a JSON array holding two records.
    val listed = Data.mapper.readTree(admin("list-history", historyDir.toString, "0", "2"))
    assertEquals(2, listed.size)
    assertEquals(job.id, Data.mapper.readTree(admin("get-history", historyDir.toString, job.id)).path("record_id").asText)
    // An unknown record id makes get-history throw instead of printing an empty result.
    assertThrows(classOf[IllegalArgumentException], () => admin("get-history", historyDir.toString, "missing"))
