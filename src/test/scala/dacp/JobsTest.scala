/*
 * Runs worker tasks and jobs through one node's Flight doExchange, with operators supplied by the
 * standIns config. Frames are encoded into one-row batches on the way in and decoded on the way
 * out. The tests check output text, frame order, history records, policy limits and refusals. The
 * class lifecycle is per class, so one node and runner client serve every test, and history is
 * reread from the node's directory whenever the tests query it.
 */
package dacp

import com.google.protobuf.ByteString
import dacp.protocol.Metadata
import java.nio.file.{Files, Path}
import org.apache.arrow.flight.*
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import scala.jdk.CollectionConverters.*
import xstream.data.{Data, PluginSchemas}
import xstream.execution.{OperatorFrame, OperatorFrames, StreamProtocol}

/** Worker tasks and jobs on one node, with the Docker, library and executor stand-ins (J7, J8). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobsTest:
  private val port = TestNode.freePort()
  /**
   * The input prefix names the node's own port, so item reads in jobs must fall under /demo on
   * this node.
   */
  private val node = TestNode(s"""task_input_prefixes: ["dacp://localhost:$port/demo"]
                                 |execution_timeout_seconds: 60
                                 |""".stripMargin + TestNode.standIns, port)
  private val runner = node.token("rita", "runner")
  private val client = node.client(Some(runner))

  @AfterAll def stop(): Unit = { client.close(); node.close() }

  /** Runs an exchange, sending the given frames, and returns the frames received. */
  private def exchange(request: Metadata.OperatorRequest, input: Seq[OperatorFrame] = Seq.empty, c: FlightClient = client): Vector[OperatorFrame] =
    // The serialized request travels as the descriptor's command bytes; data frames follow
    // separately on the exchange.
    val ex = c.doExchange(FlightDescriptor.command(request.toByteArray))
    val root = VectorSchemaRoot.create(PluginSchemas.bytes, node.allocator)
    try
      ex.getWriter.start(root)
      input.foreach { f =>
        // allocateNew clears the previous row, so each frame goes out as its own one-row batch;
        // setSafe grows the buffer when an encoded frame is larger than the default allocation.
        root.allocateNew(); root.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, OperatorFrames.encode(f)); root.setRowCount(1)
        ex.getWriter.putNext()
      }
      // All input is sent and completed before any output is read, so output is only drained after
      // the input stream has ended.
      ex.getWriter.completed()
      val out = Vector.newBuilder[OperatorFrame]
      while ex.getReader.next() do out += StreamProtocol.receive(ex.getReader.getRoot)
      out.result()
    finally { root.close(); ex.close() }

  private def types(frames: Vector[OperatorFrame]) = frames.map(StreamProtocol.header(_).path("type").asText)
  private def text(frames: Vector[OperatorFrame]) =
    // Folds from an empty array, so a run without data frames gives an empty string instead of
    // throwing.
    String(frames.filter(StreamProtocol.header(_).path("type").asText == "data").map(_.data).foldLeft(Array.emptyByteArray)(_ ++ _))
  private def job(yaml: String, policy: String = "", retryAware: Boolean = false) =
    Metadata.OperatorRequest.newBuilder.setJobYaml(yaml).setExecutionPolicyYaml(ByteString.copyFromUtf8(policy)).setRetryAware(retryAware).build
  private def status(body: => Any): (FlightStatusCode, String) =
    try { body; fail("expected a Flight error") } catch case e: FlightRuntimeException => (e.status.code, e.getMessage)
  private def records(kind: String) =
    xstream.execution.FileExecutionStoreProvider().open(Map("directory" -> node.dir.resolve("history").toString), true)
      .records.filter(_.path("kind").asText == kind)

  @Test def workerTaskReturnsOperatorOutput(): Unit =
    // The task declares one input port, text, and no sources, so all its input comes from the
    // frames sent on the exchange.
    val task = "id: shout\noperator: upper@1\nparams: {}\nports: [text]\nsources: []\n"
    // Tags each frame with port text so the task receives it on that input.
    def port(f: OperatorFrame) = StreamProtocol.rename(f, "text")
    val frames = exchange(Metadata.OperatorRequest.newBuilder.setTaskYaml(ByteString.copyFromUtf8(task)).build,
      Seq(port(StreamProtocol.start("", "bytes", "txt", None)), port(StreamProtocol.frame("data", payload = "hello ".getBytes)),
        port(StreamProtocol.frame("data", payload = "world".getBytes)), port(StreamProtocol.frame("end"))))
    // distinct keeps first-seen order, so this checks that the frame types appear in the order
    // start, data, end, complete.
    assertEquals(Vector("start", "data", "end", "complete"), types(frames).distinct)
    assertEquals("HELLO WORLD", text(frames))
    // Waits through TestNode.eventually until the shout record has finished_at_ms, and only then
    // reads its state.
    val record = TestNode.eventually(records("dacp_exchange").find(_.path("task_id").asText == "shout"))(_.exists(_.has("finished_at_ms"))).get
    assertEquals("succeeded", record.path("state").asText)
    assertTrue(record.path("ports").has("inputs/text") && record.path("ports").has("outputs/result"))

  @Test def jobReadsAnItemAndSelectsItsOutput(): Unit =
    val frames = exchange(job(Files.readString(Path.of("examples/job.yaml"))))
    assertEquals("execution", types(frames).head)
    assertEquals("complete", types(frames).last)
    // Only output shouted is selected, so every data frame must carry that port name.
    assertTrue(frames.filter(f => types(Vector(f)).head == "data").forall(StreamProtocol.header(_).path("port").asText == "shouted"))
    assertEquals(Files.readString(TestNode.data.resolve("public/readme.txt")).toUpperCase, text(frames))
    val id = StreamProtocol.header(frames.head).path("execution_id").asText
    // Each step writes a job_task record linked to the execution id from the first frame.
    assertEquals(Set("read", "upper"), records("job_task").filter(_.path("parent_record_id").asText == id).map(_.path("task_id").asText).toSet)

  private val slowJob = "steps:\n- {id: read, operator: item_source@1, params: {uri: /demo/readme.txt, view: bytes}}\n" +
    "- {id: wait, operator: slow@1, inputs: {in: 'read:result'}}\noutputs: {out: 'wait:result'}\n"

  @Test def policyTimeoutExpiresAndRetriesNeedARetryAwareClient(): Unit =
    // A one-second timeout against the slow operator fails the exchange, and an expired exchange
    // record appears afterwards.
    assertThrows(classOf[FlightRuntimeException], () => exchange(job(slowJob, "timeout_seconds: 1")))
    assertTrue(TestNode.eventually(records("dacp_exchange").exists(_.path("state").asText == "expired"))(identity))
    // A policy of 600 seconds is refused, and retries are refused unless the request is marked
    // retry-aware.
    assertEquals(FlightStatusCode.INVALID_ARGUMENT, status(exchange(job(slowJob, "timeout_seconds: 600")))._1)
    assertEquals(FlightStatusCode.INVALID_ARGUMENT, status(exchange(job(slowJob, "max_retries: 1")))._1)
    val broken = slowJob.replace("slow@1", "broken@1")
    // With max_retries 1 and a retry-aware request, the broken operator fails twice, so the record
    // lists two attempts.
    assertThrows(classOf[FlightRuntimeException], () => exchange(job(broken, "max_retries: 1", retryAware = true)))
    val attempts = records("dacp_exchange").filter(_.path("job_yaml").asText == broken).head.path("attempts")
    assertEquals(2, attempts.size)

  @Test def refusesBadJobs(): Unit =
    val reader = node.client(Some(node.token("rudi", "reader")))
    try assertEquals(FlightStatusCode.UNAUTHORIZED, status(exchange(job(slowJob), c = reader))._1)
    finally reader.close()
    assertEquals(FlightStatusCode.INVALID_ARGUMENT, status(exchange(job(slowJob.replace("slow@1", "missing@1"))))._1)
    assertEquals(FlightStatusCode.INVALID_ARGUMENT, status(exchange(job("steps: [")))._1)
    // Reading /staff/ instead of /demo/ is refused as UNAUTHORIZED.
    assertEquals(FlightStatusCode.UNAUTHORIZED, status(exchange(job(slowJob.replace("/demo/", "/staff/"))))._1)
    // A step input outside the prefixes is refused before any step of the job starts.
    val direct = "steps:\n- {id: up, operator: upper@1, inputs: {in: {uri: /archive/readme.txt}}}\noutputs: {out: 'up:result'}\n"
    assertEquals(FlightStatusCode.UNAUTHORIZED, status(exchange(job(direct)))._1)
    val refused = records("dacp_exchange").filter(_.path("job_yaml").asText == direct).map(_.path("record_id").asText).toSet
    // The refused job has an exchange record but no job_task record points to it, showing that no
    // step started.
    assertTrue(refused.nonEmpty && !records("job_task").exists(r => refused(r.path("parent_record_id").asText)))
    val fanOut = slowJob + "- {id: again, operator: upper@1, inputs: {in: 'read:result'}}\n"
    // Here the read result feeds two steps. The outputs line is moved after the added step so the
    // YAML stays a steps list followed by outputs, and the job is still refused as
    // INVALID_ARGUMENT.
    assertEquals(FlightStatusCode.INVALID_ARGUMENT, status(exchange(job(fanOut.replace("outputs: {out: 'wait:result'}\n", "") + "outputs: {out: 'wait:result'}\n")))._1)
