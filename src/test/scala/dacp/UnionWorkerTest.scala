/*
 * Drives the Union actions of two nodes as a scheduler identified by the client certificate:
 * membership and status, running and committing executions, routing outputs between nodes by
 * certificate identity, cancellation, timeouts, checkpoints, step fusion and rejection of invalid
 * definitions. Both nodes grant union u1 to that certificate's fingerprint, so the clients sa and
 * sb carry no token. An execution goes through prepare, prepared, start, ready_to_commit and
 * complete_execution; the helpers run, await and commit keep that order, and job, read and step
 * build the JSON definitions.
 */
package dacp

import com.fasterxml.jackson.databind.JsonNode
import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Path}
import org.apache.arrow.flight.*
import org.apache.arrow.vector.VarBinaryVector
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import scala.jdk.CollectionConverters.*
import stubs.DockerStandIn
import xstream.connector.dacp.wire.{ClientTransport, Tls}
import xstream.data.Data.mapper
import xstream.execution.{OperatorFrames, StreamProtocol}

/** J9: a scheduler (the granted client certificate) drives the Union actions of two nodes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UnionWorkerTest:
  private def node(): TestNode =
    val d = Files.createTempDirectory("dacp-node")
    // Each node gets its own union state and file checkpoints, automatic fusion and eight
    // concurrent tasks; appending standIns starts the shared image and manifest services once and
    // points the node at them.
    TestNode(s"""union: {state_directory: $d/union}
      |checkpoint_store: {provider: file, settings: {directory: $d/checkpoints}}
      |operator_fusion: auto
      |max_concurrent_tasks: 8
      |""".stripMargin + TestNode.standIns, dir = d)
  private val (a, b) = (node(), node())
  /**
   * The identity comes from the first certificate in a PEM file: me is the scheduler's client
   * certificate, and nodeId is the node certificate that both nodes present.
   */
  private def identity(pem: String) = Tls.identity(Tls.certificates(TestNode.certs.resolve(pem)).head)
  private val me = identity("client.pem")
  private val nodeId = identity("node.pem")
  // This grant is the only authorization the tokenless clients below have.
  Seq(a, b).foreach(_.admin("grant-union", "--subject", "scheduler", "--union-id", "u1", "--fingerprint", me))
  private val (sa, sb) = (a.client(None), b.client(None))
  private val readme = Files.readString(TestNode.data.resolve("public/readme.txt"))

  @AfterAll def stop(): Unit =
    sa.close(); sb.close(); a.close(); b.close()

  private def code(body: => Any): FlightStatusCode =
    try { body; fail("expected a Flight error") } catch case e: FlightRuntimeException => e.status.code

  /**
   * The body is a flat JSON object of string fields, so numbers and nested values cannot be
   * passed; only the first action result is parsed.
   */
  private def act(c: FlightClient, op: String, body: (String, String)*): JsonNode =
    val n = mapper.createObjectNode(); body.foreach((k, v) => n.put(k, v))
    mapper.readTree(c.doAction(Action("dacp.union." + op, mapper.writeValueAsBytes(n))).next().getBody)

  private def prepare(c: FlightClient, definition: String) = act(c, "prepare", "job_yaml" -> definition)

  /**
   * extra is spliced after the steps array and must begin with a comma.
   */
  private def job(id: String, steps: String*)(extra: String = "") =
    s"""{"name": "t", "union_id": "u1", "execution_id": "$id", "steps": [${steps.mkString(", ")}]$extra}"""

  /**
   * The step reads node n's readme through its dacp URI as raw bytes.
   */
  private def read(n: TestNode) =
    s"""{"id": "read", "operator": "item_source@1", "params": {"uri": "dacp://localhost:${n.port}/demo/readme.txt", "view": "bytes"}, "inputs": {}}"""

  /**
   * params is always empty; unless route is None, the result port is routed to the named consumer
   * identity, by default the scheduler's.
   */
  private def step(id: String, op: String, inputs: String, route: Option[String] = Some(me)) =
    val routes = route.fold("")(r => s""", "output_routes": {"result": {"consumer_identity": "$r"}}""")
    s"""{"id": "$id", "operator": "$op", "params": {}, "inputs": {$inputs}$routes}"""

  /**
   * Polls every 100 ms for up to 20 seconds, then asserts the state and shows the last status on
   * mismatch.
   */
  private def await(c: FlightClient, id: String, state: String): JsonNode =
    val end = System.currentTimeMillis + 20000
    var s = act(c, "execution_status", "execution_id" -> id)
    while s.path("state").asText != state && System.currentTimeMillis < end do
      Thread.sleep(100); s = act(c, "execution_status", "execution_id" -> id)
    assertEquals(state, s.path("state").asText, s.toString)
    s

  private def run(c: FlightClient, id: String, definition: String): JsonNode =
    // Returns the status seen at prepared, which carries planning fields such as execution_mode.
    prepare(c, definition); val s = await(c, id, "prepared"); act(c, "start", "execution_id" -> id); s

  /** The data bytes of a Union output, read with its ticket. */
  private def output(c: FlightClient, id: String, task: String): String =
    // The ticket is JSON naming the task's result port; each batch carries one encoded frame in
    // row 0 of column 0, and only data frames add bytes.
    val ticket = mapper.createObjectNode().put("type", "dacp.union.output").put("execution_id", id).put("task", task).put("port", "result")
    val s = c.getStream(Ticket(mapper.writeValueAsBytes(ticket)))
    val out = ByteArrayOutputStream()
    try while s.next() do
      val f = OperatorFrames.decode(s.getRoot.getVector(0).asInstanceOf[VarBinaryVector].get(0))
      if StreamProtocol.header(f).path("type").asText == "data" then out.write(f.data)
    finally s.close()
    out.toString

  private def commit(c: FlightClient, id: String): Unit =
    await(c, id, "ready_to_commit")
    // Waits for ready_to_commit, after which complete_execution must report succeeded.
    assertEquals("succeeded", act(c, "complete_execution", "execution_id" -> id).path("state").asText)

  @Test def membershipAndStatusFollowTheGrant(): Unit =
    val m = act(sa, "membership", "union_id" -> "u1")
    // Membership reports approval with the scheduler and node identities, and node_status reports
    // max_concurrent_tasks (8) as capacity.
    assertEquals(("approved", me, nodeId), (m.path("state").asText, m.path("scheduler_identity").asText, m.path("node_identity").asText))
    val s = act(sa, "node_status", "union_id" -> "u1")
    assertEquals(8, s.path("capacity").asInt)
    assertTrue(s.path("executors").elements.asScala.exists(_.asText == "local-process"))
    assertEquals(FlightStatusCode.UNAUTHORIZED, code(act(sa, "membership", "union_id" -> "other")))
    // A grant for u2 takes effect at once, and revoking it refuses both membership and node_status
    // for u2.
    val grant = a.admin("grant-union", "--subject", "scheduler", "--union-id", "u2", "--fingerprint", me).head.path("credential_id").asText
    assertEquals("approved", act(sa, "membership", "union_id" -> "u2").path("state").asText)
    a.admin("revoke-credential", grant)
    assertEquals(FlightStatusCode.UNAUTHORIZED, code(act(sa, "membership", "union_id" -> "u2")))
    assertEquals(FlightStatusCode.UNAUTHORIZED, code(act(sa, "node_status", "union_id" -> "u2")))

  @Test def preparedExecutionRunsAndCommitsWithHistory(): Unit =
    run(sa, "e1", job("e1", read(a), step("up", "upper@1", """"in": "read:result""""))())
    assertEquals(readme.toUpperCase, output(sa, "e1", "up"))
    commit(sa, "e1")
    // Reads every history file for e1: three records of the two kinds, all succeeded.
    val records = Files.list(a.dir.resolve("history")).iterator.asScala.map(p => mapper.readTree(p.toFile))
      .filter(_.path("execution_id").asText == "e1").toVector
    assertEquals(Set("union_execution", "union_task"), records.map(_.path("kind").asText).toSet)
    assertEquals(Vector("succeeded", "succeeded", "succeeded"), records.map(_.path("state").asText))

  @Test def outputsStreamOnlyToTheConsumerNamedInTheirRoute(): Unit =
    // up on node a is read by cnt on node b (the node certificate), cnt by the scheduler.
    prepare(sa, job("e2", read(a), step("up", "upper@1", """"in": "read:result"""", Some(nodeId)))())
    // b prepares its own half of e2; the input names the task, port, node a's origin and the
    // identity a must present.
    prepare(sb, job("e2", step("cnt", "count@1",
      s""""in": {"task": "up", "port": "result", "origin": "dacp://localhost:${a.port}", "producer_identity": "$nodeId"}"""))())
    Seq(sa -> "e2", sb -> "e2").foreach((c, id) => await(c, id, "prepared"))
    act(sa, "start", "execution_id" -> "e2"); act(sb, "start", "execution_id" -> "e2")
    // The scheduler is not up's routed consumer, so its read is refused, while cnt on b outputs
    // the readme's newline count.
    assertEquals(FlightStatusCode.UNAUTHORIZED, code(output(sa, "e2", "up")))
    assertEquals(readme.count(_ == '\n').toString, output(sb, "e2", "cnt").trim)
    commit(sa, "e2"); commit(sb, "e2")
    // A producer whose certificate is not the pinned identity is refused, so the reading step fails.
    run(sb, "e5", job("e5", step("cnt", "count@1",
      s""""in": {"task": "up", "port": "result", "origin": "dacp://localhost:${a.port}", "producer_identity": "$me"}"""))())
    await(sb, "e5", "failed")

  @Test def cancelEndsARunningExecution(): Unit =
    // nap sleeps a minute and has no route; cancel must report cancelled in under five seconds.
    run(sa, "e3", job("e3", step("s", "nap@1", "", None))())
    assertEquals("running", act(sa, "execution_status", "execution_id" -> "e3").path("state").asText)
    val started = System.currentTimeMillis
    assertEquals("cancelled", act(sa, "cancel_execution", "execution_id" -> "e3").path("state").asText)
    assertTrue(System.currentTimeMillis - started < 5000, "cancel_execution must stop the operator's process")

  @Test def timeoutEndsAnExecutionAsExpired(): Unit =
    // A one-second timeout on a minute-long step must end as expired within await's 20 seconds.
    run(sa, "e4", job("e4", step("s", "nap@1", "", None))(""", "timeout_seconds": 1"""))
    await(sa, "e4", "expired")

  @Test def checkpointsAreKeptReusedAndReleased(): Unit =
    // Keeps up's result under checkpoint run r1: the first run records the checkpoint and up's
    // input port, the reuse run has no such port, and after release reuse is refused.
    val keep = """, "checkpoints": {"up": ["result"]}, "checkpoint_run_id": "r1""""
    def definition(id: String, extra: String) = job(id, read(a), step("up", "upper@1", """"in": "read:result""""))(keep + extra)
    run(sa, "c1", definition("c1", ""))
    assertEquals(readme.toUpperCase, output(sa, "c1", "up"))
    commit(sa, "c1")
    val first = act(sa, "execution_status", "execution_id" -> "c1")
    assertEquals("""{"up":["result"]}""", first.path("checkpoints").toString)
    assertTrue(first.path("ports").has("up/inputs/in"))
    run(sa, "c2", definition("c2", """, "reuse_steps": ["up"]"""))
    assertEquals(readme.toUpperCase, output(sa, "c2", "up"))
    commit(sa, "c2")
    assertFalse(act(sa, "execution_status", "execution_id" -> "c2").path("ports").has("up/inputs/in"))
    assertTrue(act(sa, "release_checkpoints", "union_id" -> "u1", "checkpoint_run_id" -> "r1").path("released").asBoolean)
    assertEquals(FlightStatusCode.INVALID_ARGUMENT, code(prepare(sa, definition("c3", """, "reuse_steps": ["up"]"""))))

  @Test def fusibleStepsRunAsOneSharedProcessAndPlanningProfilesThem(): Unit =
    // Two chained upper steps with allow_fusion are planned as one shared_process unit for the
    // reason fusible_steps.
    val prepared = run(sa, "f1", job("f1", read(a), step("u1", "upper@1", """"in": "read:result"""", None),
      step("u2", "upper@1", """"in": "u1:result""""))(""", "allow_fusion": true"""))
    assertEquals(("shared_process", "fusible_steps"), (prepared.path("execution_mode").asText, prepared.path("fusion_reason").asText))
    assertEquals(readme.toUpperCase, output(sa, "f1", "u2"))
    await(sa, "f1", "ready_to_commit")
    // The shared unit lists u1 and u2, uses the image id the Docker service assigned, and the
    // status reports a positive runtime process id.
    val s = act(sa, "complete_execution", "execution_id" -> "f1")
    val unit = s.path("execution_units").elements.asScala.find(_.path("id").asText == "shared").get
    assertEquals(("shared_process", """["u1","u2"]"""), (unit.path("mode").asText, unit.path("steps").toString))
    assertEquals(DockerStandIn.imageId("example/upper:1"), unit.path("runtime_image").asText)
    assertTrue(s.path("runtime_pid").asLong > 0)
    assertEquals(Map("read" -> "succeeded", "u1" -> "succeeded", "u2" -> "succeeded"), s.path("steps").fields.asScala.map(e => e.getKey -> e.getValue.asText).toMap)
    // planning_profile gives upper the local-process executor, its image and a non-empty fusion
    // key, and item_source the host runtime.
    val n = mapper.createObjectNode().put("union_id", "u1"); n.putArray("operators").add("upper@1").add("item_source@1")
    val p = mapper.readTree(sa.doAction(Action("dacp.union.planning_profile", mapper.writeValueAsBytes(n))).next().getBody)
    assertEquals(("local-process", DockerStandIn.imageId("example/upper:1")), (p.path("upper@1").path("executor").asText, p.path("upper@1").path("runtime").asText))
    assertTrue(p.path("upper@1").path("fusion_key").asText.nonEmpty)
    assertEquals("host", p.path("item_source@1").path("runtime").asText)

  @Test def prepareRejectsInvalidDefinitions(): Unit =
    def rejected(status: FlightStatusCode, message: String, definition: String) =
      // Shows the actual message if the status or text differs.
      val e = assertThrows(classOf[FlightRuntimeException], () => prepare(sa, definition))
      assertEquals((status, true), (e.status.code, e.getMessage.contains(message)), e.getMessage)
    def upper(id: String, from: String) = step(id, "upper@1", s""""in": "$from"""", None)
    // Cases: a two-step cycle, one output feeding two steps, an output routed to the scheduler and
    // also read locally, an input lacking :port, nine nap steps against capacity eight, and a
    // repeated task id.
    rejected(FlightStatusCode.INVALID_ARGUMENT, "cyclic local task DAG", job("v1", upper("x", "y:result"), upper("y", "x:result"))())
    rejected(FlightStatusCode.INVALID_ARGUMENT, "output fan-out unsupported", job("v2", read(a), upper("x", "read:result"), upper("y", "read:result"))())
    rejected(FlightStatusCode.INVALID_ARGUMENT, "output cannot have both local and remote consumers",
      job("v3", read(a), step("x", "upper@1", """"in": "read:result""""), upper("y", "x:result"))())
    rejected(FlightStatusCode.INVALID_ARGUMENT, "local input must be task:port", job("v4", upper("x", "read"))())
    rejected(FlightStatusCode.RESOURCE_EXHAUSTED, "node capacity unavailable", job("v5", (0 to 8).map(i => step(s"s$i", "nap@1", "", None))*)())
    rejected(FlightStatusCode.INVALID_ARGUMENT, "duplicate task", job("v6", upper("x", "read:result"), read(a), read(a))())
    // Preparing v7 a second time is ALREADY_EXISTS; the first one is then cancelled so its
    // sleeping step does not stay prepared.
    prepare(sa, job("v7", step("s", "nap@1", "", None))())
    rejected(FlightStatusCode.ALREADY_EXISTS, "execution already exists", job("v7", step("s", "nap@1", "", None))())
    act(sa, "cancel_execution", "execution_id" -> "v7")
