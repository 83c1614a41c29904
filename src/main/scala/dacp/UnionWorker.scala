/*
 * Runs union job executions on this node over Arrow Flight. A submitted step graph is validated,
 * task slots are reserved, operator environments are prepared in the background, and steps run
 * either as one thread per step or as a single shared-process group. Each connected output port is
 * streamed to a local downstream step or to a remote consumer. Actions enter through doAction and
 * reach prepare, find and the Session methods, while getStream serves output ports. A session must
 * be prepared, then started, then committed. start() schedules a monitor that rechecks grants,
 * evicts expired sessions and drops idle checkpoint runs.
 */
package dacp

import com.fasterxml.jackson.databind._, node._
import com.google.protobuf.ByteString
import dacp.union._, collaboration.CollaborationClient, protocol.Metadata
import java.lang.management.ManagementFactory
import java.util.{LinkedHashMap => JMap}
import java.util.concurrent._, atomic.AtomicBoolean
import org.apache.arrow.flight._
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VarBinaryVector
import org.slf4j.LoggerFactory
import scala.jdk.CollectionConverters._, scala.util.control.NonFatal
import xstream.connector.dacp.wire.{ArrowViewWire, Tls}
import xstream.data._
import xstream.engine._
import xstream.execution._
import xstream.operator._, inference._

/**
 * When runner is given, it replaces the operator executor for non-source steps, and operator
 * preparation and fusion planning are skipped. prepareEnvironment, when given, runs first on each
 * session's preparation thread with that session's cancel handle.
 */
final class UnionWorker(
    config: Config,
    settings: NodeUnionSettings,
    allocator: BufferAllocator,
    runner: Option[(Task, Map[String, FrameSource], OperatorFrame => Unit, StreamCancel, SinkTransactions) => Unit] = None,
    prepareEnvironment: Option[StreamCancel => Unit] = None
) extends AutoCloseable {
  /**
   * The TLS identity is reported as node_identity in membership and node_status replies. The same
   * TLS material also backs the client used for remote upstream streams and dataset reads.
   */
  private val tls = new Tls(config.cert, config.key, config.ca)
  private val remote = new CollaborationClient(tls)
  /**
   * Union grants are resolved against the configured credentials. The returned policy supplies the
   * per-owner max_concurrent_tasks cap.
   */
  private val membership = new UnionMembership(config.credentials, config.maxConcurrentTasks)
  /**
   * Sessions are keyed by execution id and kept until the monitor evicts them after retention.
   * prepare refuses new ones once 4096 are held.
   */
  private val sessions = new ConcurrentHashMap[String, Session]()

  /**
   * Keys are scoped by union, owner and run id, so union "u1", owner "s1", run "r7" gives
   * "u1/s1/r7". Another owner's prepare or release therefore never reaches this entry.
   */
  private def checkpointKey(union: String, owner: String, job: String) = union + '/' + owner + '/' + job

  /**
   * Creating a run fails with IllegalArgumentException when no checkpoint store is configured, so
   * a job that selects checkpoints fails its prepare. touched is refreshed on every prepare that
   * reuses the run, and the monitor compares it against its idle limit.
   */
  private final class CheckpointRun(val union: String, val owner: String, val job: String) {
    val data = new JobCheckpoints(config.checkpointStore.getOrElse {
      throw new IllegalArgumentException("checkpoints require checkpoint_store")
    })
    @volatile var touched = Json.now()
  }
  /**
   * A plain mutable map. Every read or write happens inside the worker's monitor: in prepare,
   * release_checkpoints, the cleanup task and close.
   */
  private val checkpointRuns = scala.collection.mutable.Map.empty[String, CheckpointRun]
  private val executor = new TaskExecutor(config, allocator)
  private val monitor = Executors.newSingleThreadScheduledExecutor()
  private val stopped = new AtomicBoolean
  /**
   * Counts slots currently held by all sessions on the node. For example, 16 maximum with 10
   * permits available gives 6.
   */
  private def reserved = config.maxConcurrentTasks - config.taskSlots.availablePermits

  /**
   * Returns the member policy for a union and caller. find and Session.check call it again, so the
   * grant is consulted on each use and not only at prepare.
   */
  private def grant(id: String, who: String) = membership.member(id, who)

  /**
   * The Nothing result type lets a denial be used inside conditionals and getOrElse without a
   * dummy value.
   */
  private def denied(message: String): Nothing =
    throw new UnionFailure(FlightStatusCode.UNAUTHORIZED, message)

  /**
   * Two binding shapes are accepted. A dataset binding carries uri and view; an upstream binding
   * carries task and port. A uri path must name dataset and item: "/ds/a/b" becomes "ds/a/b",
   * which splits into "ds" and "a/b" and passes, while "/ds" gives one part and fails. A uri on
   * this node's origin must not carry an origin pin. A foreign uri must pin an origin equal to the
   * uri's origin, plus a valid producer identity.
   */
  private def validateInput(b: JsonNode, policy: JsonNode): Unit = {
    if (b.has("uri")) {
      Json.fields(b, Set("uri", "view"), Set("origin", "producer_identity"))
      val uri = Json.text(b, "uri")
      require(DacpUri.parse(uri).getPath.stripPrefix("/").split("/", 2).length == 2, "input must identify an item")
      require(Set("bytes", "records")(Json.text(b, "view")), "invalid view")
      if (DacpUri.origin(uri) == DacpUri.origin(config.uri(""))) {
        require(!b.has("origin") && !b.has("producer_identity"), "unexpected local source pin")
      } else {
        require(b.has("origin") && b.has("producer_identity") && DacpUri.origin(uri) == Json.origin(Json.text(b, "origin")), "remote source needs matching origin and producer_identity")
        Json.identity(Json.text(b, "producer_identity"))
      }
    } else {
      Json.fields(b, Set("task", "port"), Set("origin", "producer_identity"))
      Json.id(Json.text(b, "task"))
      Json.id(Json.text(b, "port"))
      // origin and producer_identity must appear together or not at all. With both present, the
      // binding reads a remote node's output stream; without them, it reads a step of the same
      // job.
      require(b.has("origin") == b.has("producer_identity"), "remote input needs origin and producer_identity")
      if (b.has("origin")) {
        Json.origin(Json.text(b, "origin"))
        Json.identity(Json.text(b, "producer_identity"))
      }
    }
  }

  /**
   * The shorthand "t1:out" becomes {"task":"t1","port":"out"}. Splitting with limit -1 keeps empty
   * segments, so "a:b:c" yields three parts and is rejected. Object bindings must carry uri or
   * origin and are copied as given. The deep copy leaves the caller's node unchanged, and
   * putObject replaces the original inputs object.
   */
  private def normalizeTask(task: JsonNode): JsonNode = {
    val n = task.deepCopy[ObjectNode]()
    val inputs = n.putObject("inputs")
    require(task.path("inputs").isObject, "inputs must be an object")
    task.path("inputs").fields.asScala.foreach { e =>
      val b = e.getValue
      if (b.isTextual) {
        val parts = b.asText.split(":", -1)
        require(parts.length == 2, "local input must be task:port")
        Json.id(parts(0)); Json.id(parts(1))
        inputs.putObject(e.getKey).put("task", parts(0)).put("port", parts(1))
      } else {
        require(b.isObject && (b.has("uri") || b.has("origin")), "local input must be task:port")
        inputs.set[JsonNode](e.getKey, b)
      }
    }
    n
  }

  /**
   * A port counts as connected if it has a remote output route or if some step's plain task/port
   * input names it. For example, if step B reads "A:out" and A routes "log" remotely, A's
   * connected ports are {out, log}. Bindings with uri or origin never count toward another step's
   * ports.
   */
  private def connectedPorts(steps: Vector[JsonNode], task: JsonNode) =
    task.path("output_routes").fieldNames.asScala.toSet ++
      steps.flatMap(_.path("inputs").elements.asScala.filter { b =>
        !b.has("uri") && !b.has("origin") && b.path("task").asText == task.path("id").asText
      }.map(_.path("port").asText))

  /**
   * Runs under the worker's monitor, so the capacity checks, the duplicate-id check and the
   * checkpoint map update cannot interleave with another prepare or a checkpoint release. All
   * validation finishes before any slot is taken. The session is created only after tryAcquire
   * succeeds.
   */
  private def prepare(body: JsonNode, who: String, jobYaml: String, requestId: String = Json.uuid()): Session = synchronized {
    Json.fields(body, Set("name", "union_id", "execution_id", "steps"), Set("allow_fusion", "timeout_seconds", "resources", "required_operators", "checkpoints", "checkpoint_run_id", "reuse_steps"))
    // The only endpoint operator that may be required is the client sink, listed at most once, and
    // it must support client-receive streaming.
    if (body.has("required_operators")) {
      val required = Json.strings(body, "required_operators")
      require(required.distinct.size == required.size && required.forall(_ == Jobs.ClientSink),
        "invalid required endpoint operators")
      required.foreach(OperatorLibrary.requireStreamEndpoint(config, _, StreamEndpoint.ClientReceive))
    }
    require(!body.has("allow_fusion") || body.path("allow_fusion").isBoolean, "allow_fusion must be boolean")
    val resources = ExecutionResources.parse(Option(body.get("resources")).getOrElse(Json.obj()))
    config.executionResourceLimits.validate(resources)
    // The requested timeout is clamped to the node setting. For example, a request of 7200 s with
    // a 3600 s setting runs with 3600 s, and omitting the field also gives 3600 s.
    val timeout = if (body.has("timeout_seconds")) math.min(Json.number(body, "timeout_seconds", 1, 86400), settings.executionTimeoutSeconds) else settings.executionTimeoutSeconds
    val jobName = Json.text(body, "name")
    require(jobName.length <= 256 && !jobName.exists(_.isControl), "invalid job name")
    val union = Json.id(Json.text(body, "union_id"))
    val id = Json.id(Json.text(body, "execution_id"))
    // The union grant is resolved before the steps are inspected. Its policy also supplies the
    // per-owner task cap used further down.
    val policy = grant(union, who)
    val submitted = Json.array(body, "steps")
    val steps = submitted.map(normalizeTask)
    require(steps.nonEmpty && steps.size <= 64, "invalid task count")
    require(steps.map(t => Json.text(t, "id")).distinct.size == steps.size, "duplicate task")
    // Each step counts its input bindings plus its connected outputs. Two steps with 3 inputs and
    // 2 outputs each total 10, and the job total must stay at or below 1024.
    require(steps.map(t => t.path("inputs").size + connectedPorts(steps, t).size).sum <= 1024, "subjob exceeds 1024 connected ports")
    steps.foreach { t =>
      Json.fields(t, Set("id", "operator", "params", "inputs"), Set("title", "description", "read_source", "output_routes"))
      Json.id(Json.text(t, "id"))
      if (t.has("title")) require(t.path("title").isTextual && t.path("title").asText.trim.nonEmpty && t.path("title").asText.length <= 256 && !t.path("title").asText.exists(_.isControl), "invalid task title")
      if (t.has("description")) require(t.path("description").isTextual && t.path("description").asText.length <= 8192 && !t.path("description").asText.exists(c => c.isControl && c != '\n' && c != '\r' && c != '\t'), "invalid task description")
      val op = Json.text(t, "operator")
      // An item_source step takes no inputs and reads the item named in its params. It is checked
      // against the repository endpoint and must yield a read binding, or the .get fails.
      if (op == Jobs.ItemSource) {
        RepositoryEndpoints.source(config, op)
        val binding = Jobs.readBinding(Task(t.path("id").asText, Map.empty, op, Json.mapper.convertValue(t.path("params"), classOf[JMap[String, Object]]))).get
        require(t.path("inputs").isObject && t.path("inputs").size == 0, "item_source has no input ports")
        // A local item must not carry read_source. A remote item may omit it, in which case it is
        // later opened through ItemSource. When it is given, producer_identity must be the
        // submitter itself and origin must match the item uri's origin.
        if (DacpUri.origin(binding.uri.get) == DacpUri.origin(config.uri(""))) {
          require(!t.has("read_source"), "local item_source must not have a remote source")
        } else if (t.has("read_source")) {
          val source = t.path("read_source")
          Json.fields(source, Set("origin", "producer_identity"))
          require(Json.text(source, "producer_identity") == who &&
            Json.origin(Json.text(source, "origin")) == DacpUri.origin(binding.uri.get),
            "remote item_source must use the scheduler's pinned stream namespace")
        }
      }
      require(t.path("params").isObject && t.path("inputs").isObject && t.path("inputs").size <= 32 && (!t.has("output_routes") || t.path("output_routes").isObject) && t.path("output_routes").size <= 32, "invalid task ports")
      t.path("inputs").fields.asScala.foreach { e => Json.id(e.getKey); validateInput(e.getValue, policy) }
      t.path("output_routes").fields.asScala.foreach { e => Json.id(e.getKey); Json.fields(e.getValue, Set("consumer_identity")); Json.identity(Json.text(e.getValue, "consumer_identity")) }
    }
    // Each local binding must name a step of this job. The producing port must not also have a
    // remote route, because one Output queue serves exactly one consumer.
    steps.foreach { t =>
      t.path("inputs").elements.asScala.filter(b => !b.has("uri") && !b.has("origin")).foreach { b =>
        val parent = steps.find(_.path("id").asText == b.path("task").asText).getOrElse(throw new IllegalArgumentException("unknown local upstream task"))
        require(!parent.path("output_routes").has(b.path("port").asText), "output cannot have both local and remote consumers")
      }
    }
    // Peels the graph in layers. Each pass takes every pending step whose local upstreams are all
    // done, so A→B→C finishes in three passes. A pass that frees nothing means a cycle. External
    // uri or origin inputs never block a step.
    var pending = steps; var done = Set.empty[String]
    while (pending.nonEmpty) {
      val ready = pending.filter(_.path("inputs").elements.asScala.filter(b => !b.has("uri") && !b.has("origin")).forall(b => done(b.path("task").asText)))
      require(ready.nonEmpty, "cyclic local task DAG")
      done ++= ready.map(_.path("id").asText); pending = pending.filterNot(ready.contains)
    }
    // Each (task, port) pair may be read locally only once. A second local reader would try to
    // claim the same Output and fail at run time, so it is rejected here.
    val localEdges = steps.flatMap(_.path("inputs").elements.asScala.filter(b => !b.has("uri") && !b.has("origin")).map(b => (b.path("task").asText, b.path("port").asText)))
    require(localEdges.distinct.size == localEdges.size, "output fan-out unsupported")
    // Retention and duplicate checks sit inside the synchronized block, so two prepares with the
    // same execution id cannot both pass.
    if (sessions.size >= 4096) throw new UnionFailure(FlightStatusCode.RESOURCE_EXHAUSTED, "execution retention capacity reached")
    if (sessions.containsKey(id)) throw new UnionFailure(FlightStatusCode.ALREADY_EXISTS, "execution already exists")
    val checkpointConfig = Option(body.get("checkpoints")).getOrElse(Json.obj())
    require(checkpointConfig.isObject, "checkpoints must be an object")
    // Maps a step id to the set of its ports to checkpoint. Each entry needs a nonempty list of
    // distinct connected ports of a known step. For example, {"B":["out"]} gives B → {out}.
    val selected = checkpointConfig.fields.asScala.map { e =>
      val task = steps.find(_.path("id").asText == e.getKey).getOrElse(throw new IllegalArgumentException("unknown checkpoint step"))
      require(e.getValue.isArray && e.getValue.size > 0, "checkpoint outputs must be a nonempty list")
      val ports = e.getValue.elements.asScala.toVector
      require(ports.forall(p => p.isTextual && connectedPorts(steps, task)(p.asText)) && ports.map(_.asText).distinct.size == ports.size, "invalid checkpoint outputs")
      e.getKey -> ports.map(_.asText).toSet
    }.toMap
    val reused = if (body.has("reuse_steps")) Json.strings(body, "reuse_steps").toSet else Set.empty[String]
    require(reused.subsetOf(selected.keySet), "reused step requires checkpoints")
    // The run is looked up or created under its owner-scoped key, and its touched time is
    // refreshed so the monitor keeps it. Reuse needs each reused step to already have data in the
    // store.
    val run = if (selected.nonEmpty) {
      val job = Json.id(Json.text(body, "checkpoint_run_id"))
      val key = checkpointKey(union, who, job)
      val value = checkpointRuns.getOrElseUpdate(key, new CheckpointRun(union, who, job))
      value.touched = Json.now()
      require(reused.subsetOf(value.data.available), "checkpoint unavailable")
      // A reused step does not execute and only replays checkpointed ports. Every connected port
      // must therefore be checkpointed, or a downstream consumer would never receive data.
      reused.foreach(id => require(connectedPorts(steps, steps.find(_.path("id").asText == id).get).subsetOf(selected(id)),
        "all connected outputs are required to reuse a step"))
      Some(value)
    } else {
      require(reused.isEmpty && !body.has("checkpoint_run_id"), "unexpected checkpoint run")
      None
    }
    // Two caps apply: the node-wide maximum and the owner's per-union policy. For example, with 6
    // reserved, 3 new steps and a node maximum of 8, 9 > 8 is rejected. tryAcquire can still fail
    // if other work took permits in between.
    val own = sessions.values.asScala.filter(s => !s.terminal && s.owner == who && s.union == union).map(_.size).sum
    if (reserved + steps.size > config.maxConcurrentTasks || own + steps.size > policy.path("max_concurrent_tasks").asInt)
      throw new UnionFailure(FlightStatusCode.RESOURCE_EXHAUSTED, "node capacity unavailable")
    if (!config.taskSlots.tryAcquire(steps.size)) throw new UnionFailure(FlightStatusCode.RESOURCE_EXHAUSTED, "node capacity unavailable")
    // Once acquired, the permits belong to the session, which returns them through releaseSlots on
    // commit or stop. They are released here only if building or registering the session throws.
    try {
      val s = new Session(id, union, who, jobName, jobYaml, submitted, body.path("allow_fusion").asBoolean(false), timeout, requestId, resources, run, selected, reused)
      sessions.put(id, s)
      s.prepareEnvironmentAsync()
      s
    } catch { case t if NonFatal(t) => config.taskSlots.release(steps.size); throw t }
  }

  /**
   * Unknown ids map to NOT_FOUND. The grant is re-consulted for the session's own union and owner,
   * not the caller. Callers other than the owner are denied unless owner is false, which getStream
   * uses because output consumers may differ from the owner.
   */
  private def find(id: String, who: String, owner: Boolean = true): Session = {
    val s = Option(sessions.get(Json.id(id))).getOrElse(throw new UnionFailure(FlightStatusCode.NOT_FOUND, "execution unavailable"))
    grant(s.union, s.owner)
    if (owner && s.owner != who) denied("execution owner denied")
    s
  }

  /**
   * For prepare, the action body only wraps job_yaml, so the parsed YAML becomes the control
   * document that supplies union_id. Other actions either name union_id directly or resolve the
   * union through the session found by execution_id, which also checks ownership.
   */
  def doAction(ctx: FlightProducer.CallContext, a: Action, out: FlightProducer.StreamListener[Result], audit: Option[AccessEvent] = None): Unit =
    Rpc.action(ctx, a, out, t => audit.foreach(_.failure(t))) { (op, n, who) =>
      val control = if (op == "prepare") {
        Json.fields(n, Set("job_yaml"))
        YamlDocument.parse(Json.text(n, "job_yaml"))
      } else n
      val union = if (control.has("union_id")) Json.text(control, "union_id") else find(Json.text(control, "execution_id"), who).union
      Rpc.requireUnion(union)
      // For prepare, the outer body has no execution_id. The audit event is therefore retagged
      // from the parsed definition inside the prepare branch.
      audit.foreach(_.job(n.path("execution_id").asText))
      op match {
        case "membership" =>
          Json.fields(n, Set("union_id")); val id = Json.text(n, "union_id"); Rpc.requireUnion(id)
          // The policy is deep-copied before node fields are added, so the object returned by
          // membership is not modified.
          membership.member(id, who).deepCopy[ObjectNode]
            .put("node_identity", tls.identity).put("data_origin", DacpUri.origin(config.uri("")))
        case "prepare" =>
          // The definition is parsed again from the same text. The session stores this text as
          // job_yaml in its history record.
          Json.fields(n, Set("job_yaml"))
          val text = Json.text(n, "job_yaml")
          val definition = YamlDocument.parse(text)
          audit.foreach(_.job(definition.path("execution_id").asText))
          prepare(definition, who, text, audit.map(_.requestId).getOrElse(Json.uuid())).snapshot
        // The release runs under the worker's monitor, so no prepare can attach a new session to
        // the run meanwhile. It is refused while any attached session is active, and it waits for
        // the attached sessions' workers before closing the store. An unknown key still answers
        // released: true.
        case "release_checkpoints" =>
          Json.fields(n, Set("union_id", "checkpoint_run_id"))
          val union = Json.id(Json.text(n, "union_id"))
          val job = Json.id(Json.text(n, "checkpoint_run_id"))
          synchronized {
            val key = checkpointKey(union, who, job)
            checkpointRuns.get(key).foreach { run =>
              val related = sessions.values.asScala.filter(_.checkpointRun.contains(run)).toVector
              require(related.forall(_.terminal), "checkpoint execution still active")
              related.foreach(_.awaitStopped())
              run.data.close()
              checkpointRuns -= key
            }
          }
          Json.obj().put("released", true)
        case "planning_profile" =>
          Json.fields(n, Set("union_id", "operators")); grant(Json.text(n, "union_id"), who)
          val references = Json.strings(n, "operators")
          // The cancellation callback lets profiling stop as soon as the caller abandons the call.
          PlanningMetadata.profiles(config, references, () => if (ctx.isCancelled) throw new CancellationException())
        case "node_status" =>
          Json.fields(n, Set("union_id")); val id = Json.text(n, "union_id"); val policy = grant(id, who)
          // Only the caller's non-terminal sessions in this union are counted. This matches the
          // per-owner cap enforced in prepare.
          val ownReserved = sessions.values.asScala.filter(s => !s.terminal && s.union == id && s.owner == who).map(_.size).sum
          val result = Json.obj().put("node_identity", tls.identity).put("data_origin", DacpUri.origin(config.uri("")))
            .put("reserved_tasks", reserved).put("capacity", config.maxConcurrentTasks)
            .put("union_reserved_tasks", ownReserved).put("union_capacity", policy.path("max_concurrent_tasks").asInt)
            .put("started_at_ms", ManagementFactory.getRuntimeMXBean.getStartTime)
            .put("uptime_ms", ManagementFactory.getRuntimeMXBean.getUptime)
            .put("observed_at_ms", Json.now())
          result.set[JsonNode]("resources", NodeResources.snapshot())
          result.put("web_enabled", config.runningWebUrl.nonEmpty)
          config.runningWebUrl.foreach(url => result.put("web_url", url))
          val ids = result.putArray("executors")
          config.plugins.services(classOf[OperatorExecutor]).foreach(x => ids.add(x.id))
          result
        case "cancel_execution" | "execution_status" | "start" | "complete_execution" =>
          Json.fields(n, Set("execution_id")); val id = Json.text(n, "execution_id")
          // Cancellation only needs ownership, not a still-valid union grant.
          val s = if (op == "cancel_execution") {
            val v = Option(sessions.get(Json.id(id))).getOrElse(throw new UnionFailure(FlightStatusCode.NOT_FOUND, "execution unavailable"))
            if (v.owner != who) denied("execution owner denied")
            v
          } else find(id, who)
          // Cancellation waits for the workers to stop before answering, so the returned snapshot
          // reflects finished cleanup or carries its error.
          if (op == "start") s.start()
          else if (op == "cancel_execution") { s.stop("cancelled"); s.awaitStopped() }
          else if (op == "complete_execution") s.commit()
          s.snapshot
        case _ => throw new UnionFailure(FlightStatusCode.UNIMPLEMENTED, "unknown Union action")
      }
    }

  /**
   * Authenticated callers must be peer or union principals with a certificate. The session lookup
   * skips the owner check; instead, claim requires the caller to equal the port's routed consumer
   * identity. A port can be streamed only once.
   */
  def getStream(ctx: FlightProducer.CallContext, ticket: Ticket, listener: FlightProducer.ServerStreamListener, audit: Option[AccessEvent] = None): Unit =
    Rpc.stream(ctx, ticket, listener, t => audit.foreach(_.failure(t))) { (n, who) =>
      if (Rpc.isAuthenticatedCall &&
        (!Set("peer", "union")(Rpc.principal.kind) || Rpc.principal.certificate.isEmpty))
        denied("certificate-bound execution consumer required")
      Json.fields(n, Set("type", "execution_id", "task", "port"))
      require(Json.text(n, "type") == Rpc.Prefix + "output", "unknown Union ticket")
      audit.foreach(_.job(n.path("execution_id").asText))
      val session = find(Json.text(n, "execution_id"), who, owner = false)
      val out = session.output(Json.id(Json.text(n, "task")), Json.id(Json.text(n, "port")))
      out.claim(who)
      // If the client cancels before the complete frame is sent, the whole execution is stopped,
      // because the output cannot be consumed again.
      listener.setOnCancelHandler(() => if (!out.delivered.get) session.stop("cancelled"))
      val sink = new Rpc.Sink(allocator, listener, Rpc.Frames)
      try {
        sink.start()
        // Frames are drained until the queue returns None, which happens after the producer ends
        // it. The complete frame follows, and delivered is set before completed(), so the finally
        // block does not cancel a stream that was delivered in full.
        var f = out.queue.next()
        while (f.nonEmpty) { sink.frame(f.get); f = out.queue.next() }
        sink.frame(StreamProtocol.frame("complete"))
        out.delivered.set(true)
        sink.completed()
      } catch { case t if NonFatal(t) => session.stop("failed"); throw t }
      finally { sink.close(); if (!out.delivered.get) session.stop("cancelled") }
    }

  /**
   * An empty consumer marks a port read by a step of the same job. A nonempty consumer is a remote
   * identity named in output_routes. The compareAndSet makes the first claim win, and any later
   * claim gets ALREADY_EXISTS.
   */
  private final class Output(val consumer: String, c: StreamCancel) {
    val queue = new FrameQueue(c)
    private val claimed = new AtomicBoolean()
    val delivered = new AtomicBoolean()
    def claimLocal(): Unit = { require(consumer.isEmpty, "not a local output"); claim("") }
    def claim(who: String): Unit = {
      if (who != consumer) denied("output consumer denied")
      if (!claimed.compareAndSet(false, true)) throw new UnionFailure(FlightStatusCode.ALREADY_EXISTS, "output already consumed")
    }
  }

  /**
   * Lifecycle: preparing, prepared, running, then ready_to_commit, committing and succeeded. stop
   * can end it early as failed, cancelled or expired. Slots, history records and the cancel handle
   * belong to the session.
   */
  private final class Session(
      val id: String, val union: String, val owner: String, jobName: String, jobYaml: String,
      submitted: Vector[JsonNode], allowFusion: Boolean, timeoutSeconds: Long, requestId: String,
      resources: ExecutionResources,
      val checkpointRun: Option[CheckpointRun], selectedCheckpoints: Map[String, Set[String]],
      reusedSteps: Set[String]
  ) {
    @volatile private var failure: Option[JsonNode] = None
    @volatile private var preparingStep: Option[JsonNode] = None
    /**
     * Only the first failure seen while the session is not terminal is kept for snapshots. Every
     * failure is still logged. The phase follows state, so a failure while committing is reported
     * as "commit".
     */
    private def logFailure(t: Throwable, step: Option[JsonNode] = None): Unit = {
      synchronized {
        if (failure.isEmpty && !terminal) {
          val phase = if (state == "preparing") "preparation" else if (state == "committing") "commit" else "execution"
          val f = ExecutionFailure.summary(t, phase, requestId, id)
          step.orElse(preparingStep).foreach { st =>
            f.put("step_id", st.path("id").asText)
            f.put("operator", st.path("operator").asText)
          }
          failure = Some(f)
        }
      }
      LoggerFactory.getLogger(getClass).error(s"Execution failed: operation=job.execute request_id=$requestId job_id=$id", t)
    }
    /**
     * The steps are normalized again from the raw submission, so shorthand inputs appear as
     * task/port objects here too.
     */
    private val definitions: Vector[JsonNode] = submitted.map(normalizeTask)
    /**
     * The caller's credential and proxy path are captured on the RPC thread that builds the
     * session. check later re-validates the credential, and launch passes the proxy path to each
     * step's task.
     */
    private val serviceCredential = if (Rpc.isAuthenticatedCall) Rpc.principal.credentialId else None
    private val proxyPath = Rpc.proxyHops
    val size = definitions.size
    val created = Json.now()
    /**
     * The handle first enforces the preparation timeout. start() replaces it with the execution
     * timeout.
     */
    val cancel = new StreamCancel(timeoutSeconds = settings.preparationTimeoutSeconds)
    private val sinks = new SinkTransactions()
    private val workers = new ConcurrentLinkedQueue[Thread]()
    @volatile private var cleanupError: Option[String] = None
    @volatile private var cleanupComplete = false
    @volatile private var checkpointCleanupError: Option[Throwable] = None
    /**
     * The interrupt flag is cleared so the joins are not cut short, and it is restored on exit.
     * All workers share one 30 s deadline, and the calling thread is skipped so a worker can call
     * this. After the workers stop, pending sink transactions are discarded, and any checkpoint
     * writer close error is rethrown. A failure message is kept for snapshots as
     * sink_cleanup_error.
     */
    def awaitStopped(): Unit = {
      val interrupted = Thread.interrupted()
      try {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        workers.asScala.filter(_ != Thread.currentThread).foreach { t =>
          while (t.isAlive && System.nanoTime() < deadline) t.join(50)
        }
        require(!workers.asScala.exists(t => t != Thread.currentThread && t.isAlive), "previous execution workers did not stop")
        sinks.onDiscard(new CancellationException("attempt discarded"))
        checkpointCleanupError.foreach(throw _)
        cleanupComplete = true
      } catch { case t if NonFatal(t) => cleanupError = Some(Option(t.getMessage).getOrElse("Sink cleanup failed")); throw t }
      finally if (interrupted) Thread.currentThread().interrupt()
    }
    /**
     * A repeated call after success returns quietly. The committing state is published under the
     * lock, but the sink commit runs outside it, so status calls are not blocked. A commit failure
     * stops the session as failed with a message forbidding automatic retry, then rethrows.
     */
    def commit(): Unit = {
      synchronized {
        if (state == "succeeded") return
        require(state == "ready_to_commit", "execution is not ready to commit")
        state = "committing"; historyRecord.update(state, snapshot)
      }
      try {
        sinks.onComplete(() => cancel.active())
        synchronized { state = "succeeded"; finished = Json.now(); historyRecord.update(state, snapshot); releaseSlots() }
      } catch {
        case t if NonFatal(t) =>
          logFailure(t)
          stop("failed", Some("Sink commit failed; automatic retry is forbidden"))
          throw t
      }
    }
    @volatile private var state = "preparing"
    /**
     * The history record is created while the session is being built. It first stores the job YAML
     * and the definitions as submitted, before normalization.
     */
    private val historyRecord = config.executionHistory.begin(
      "union_execution",
      metadata = Json.obj().put("name", jobName).put("execution_id", id).put("union_id", union)
        .put("owner", owner).put("node", DacpUri.origin(config.uri(""))),
      initialState = "preparing"
    )
    historyRecord.update("preparing", {
      val n = Json.obj().put("job_yaml", jobYaml)
      n.set[JsonNode]("task_definitions", Json.mapper.valueToTree[JsonNode](submitted.asJava))
      n
    })
    /**
     * Each step gets its own history record linked to the parent record. The inputs are copied
     * from the submitted form, so shorthand bindings appear as they were sent.
     */
    private val taskRecords = definitions.map { t =>
      val metadata = Json.obj().put("execution_id", id).put("parent_record_id", historyRecord.id)
        .put("union_id", union).put("owner", owner).put("node", DacpUri.origin(config.uri("")))
        .put("task_id", t.path("id").asText).put("operator", t.path("operator").asText)
      if (t.has("title")) metadata.put("title", t.path("title").asText)
      if (t.has("description")) metadata.put("description", t.path("description").asText)
      metadata.set[JsonNode]("inputs", submitted.find(_.path("id") == t.path("id")).get.path("inputs"))
      if (t.has("output_routes")) metadata.set[JsonNode]("output_routes", t.path("output_routes"))
      t.path("id").asText -> config.executionHistory.begin("union_task", metadata = metadata,
        initialState = "preparing")
    }.toMap
    @volatile var finished = 0L
    /**
     * Both commit and stop call releaseSlots. The flag makes sure the session's permits go back
     * exactly once.
     */
    private val released = new AtomicBoolean()
    private def releaseSlots(): Unit = if (released.compareAndSet(false, true)) config.taskSlots.release(size)
    private val started = new AtomicBoolean()
    private val states = new ConcurrentHashMap[String, String]()
    private val metrics = new ConcurrentHashMap[String, PortMetrics]()
    /**
     * Creates one Output per connected port. For example, A with local port out and remote port
     * log routed to "s2" gives (A,out) with consumer "" and (A,log) with consumer "s2". Ports that
     * are not connected get no queue.
     */
    private val outputs: Map[(String, String), Output] = definitions.flatMap { t =>
      connectedPorts(definitions, t).map { port => (t.path("id").asText, port) -> new Output(t.path("output_routes").path(port).path("consumer_identity").asText(""), cancel) }
    }.toMap
    definitions.foreach(t => states.put(t.path("id").asText, "preparing"))

    def terminal = Set("succeeded", "failed", "cancelled", "expired")(state)
    def output(task: String, port: String): Output = outputs.getOrElse((task, port), throw new UnionFailure(FlightStatusCode.NOT_FOUND, "output unavailable"))
    /**
     * Synchronized with the other state changes. If the session is already terminal, nothing is
     * rewritten, but the cancel handle is still failed and slots are still released, because that
     * happens in finally. Steps that already succeeded keep their state and get no error message.
     */
    def stop(reason: String, message: Option[String] = None): Unit = synchronized {
      try if (!terminal) {
        state = reason; finished = Json.now()
        states.keySet.asScala.foreach(k => if (states.get(k) != "succeeded") states.put(k, reason))
        historyRecord.update(reason, snapshot, message)
        taskRecords.foreach { case (k, r) => r.update(states.get(k), snapshot, if (states.get(k) == "succeeded") None else message) }
      } finally { cancel.fail(new CancellationException(reason)); releaseSlots() }
    }
    /**
     * Metrics are keyed by task, direction and port, for example "join/inputs/left". Each key is
     * created on first use.
     */
    private def observed(task: String, direction: String, port: String, f: OperatorFrame, remote: Boolean): Unit =
      metrics.computeIfAbsent(s"$task/$direction/$port", _ => new PortMetrics(allocator)).observe(f, remote)
    /**
     * Opens the upstream node's output stream under the pinned producer identity and registers it
     * with the cancel handle. A missing frame before "complete" counts as truncation. An "error"
     * frame fails the step. Any frame after "complete" is rejected.
     */
    private def remoteInput(b: JsonNode): FrameSource = {
      val in = cancel.add(remote.stream(Json.text(b, "origin"), "output",
        Json.obj().put("execution_id", id).put("task", Json.text(b, "task")).put("port", Json.text(b, "port")),
        Some(Json.text(b, "producer_identity")), timeoutSeconds))
      new FrameSource {
        private var complete = false
        def next(): Option[OperatorFrame] = if (complete) None else {
          cancel.active()
          val f = OperatorFrames.decode(in.next().getOrElse(throw new IllegalArgumentException("remote output truncated")))
          StreamProtocol.header(f).path("type").asText match {
            case "complete" => require(in.next().isEmpty, "events after completion"); complete = true; in.close(); None
            case "error" => throw new IllegalArgumentException("upstream execution failed")
            case _ => Some(f)
          }
        }
        def close(): Unit = in.close()
      }
    }
    /**
     * Reads an item from another node's data service. The item path "/ds/a/b" gives dataset "ds"
     * and item "/a/b". The metadata fetched by getInfo chooses the view actually read, and sql
     * requires the records view. The reader is registered with the cancel handle, so a stop
     * cancels the Flight stream.
     */
    private def datasetInput(b: JsonNode): FrameSource = {
      val uri = Json.text(b, "uri")
      val parts = DacpUri.parse(uri).getPath.stripPrefix("/").split("/", 2)
      val requestedView = Json.text(b, "view")
      val client = remote.dataClient(Json.text(b, "origin"), Some(Json.text(b, "producer_identity")))
      val info = client.getInfo(FlightDescriptor.path("datasets", parts(0), "/" + parts(1)),
        CallOptions.timeout(10, TimeUnit.SECONDS))
      val meta = Metadata.Item.parseFrom(info.getAppMetadata)
      val view = ItemViews.selectForRead(requestedView, meta.getKind, meta.getViewsList.asScala)
      require(!b.has("sql") || view == "records", "sql requires records view")
      val ticketBuilder = Metadata.Ticket.newBuilder.setDataset(parts(0)).setItem("/" + parts(1)).setView(view)
      Option(b.get("selection")).foreach(n => ticketBuilder.setSelectionJson(ByteString.copyFrom(Data.mapper.writeValueAsBytes(n))))
      if (b.has("sql")) ticketBuilder.setScan(ScanProtocol.encode(ItemSql.parse(b.path("sql").asText)))
      val ticket = ticketBuilder.build()
      val reader = client.getStream(new Ticket(ticket.toByteArray), CallOptions.timeout(settings.executionTimeoutSeconds, TimeUnit.SECONDS))
      cancel.add(new AutoCloseable { def close(): Unit = { reader.cancel("dataset input cancelled", null); reader.close() } })
      // Views other than records and bytes are decoded through the Arrow view wire into the item's
      // frame format.
      if (!Set("records", "bytes")(view)) return ItemFrameStreams.remote(meta.getFormat, cancel) { out =>
        try ArrowViewWire.consume(reader, view, out, () => cancel.active()) finally reader.close()
      }
      // Emits a start frame first, with the Arrow schema for records, then data frames, then one
      // end frame, and None after that.
      new FrameSource {
        private var started = false; private var ended = false; private var pending: Iterator[Array[Byte]] = Iterator.empty
        def next(): Option[OperatorFrame] = {
          cancel.active()
          if (!started) { started = true; return Some(StreamProtocol.start("", view, meta.getFormat, if (view == "records") Some(reader.getSchema) else None)) }
          if (ended) return None
          if (view == "records") {
            if (reader.next()) Some(StreamProtocol.frame("data", arrow = StreamProtocol.batch(reader.getRoot)))
            else { ended = true; Some(StreamProtocol.frame("end")) }
          } else {
            while (!pending.hasNext) {
              if (!reader.next()) { ended = true; return Some(StreamProtocol.frame("end")) }
              val root = reader.getRoot
              // Each binary row is split into chunks of at most 64 KiB.
              pending = (0 until root.getRowCount).iterator.flatMap(i => root.getVector(0).asInstanceOf[VarBinaryVector].get(i).grouped(65536))
            }
            // Bytes-view rows are taken from the first column. A 150000-byte row becomes chunks of
            // 65536, 65536 and 18928 bytes.
            Some(StreamProtocol.frame("data", arrow = pending.next()))
          }
        }
        def close(): Unit = { reader.cancel("dataset input closed", null); reader.close() }
      }
    }
    /**
     * A pinned origin goes to datasetInput, and an unpinned foreign uri goes through ItemSource. A
     * local item is read from the configured dataset on a separate thread into a queue. The
     * dataset is closed when that thread ends, and the end frame is queued before the queue is
     * ended.
     */
    private def localInput(b: JsonNode): FrameSource = if (b.has("origin")) datasetInput(b) else {
      val u = DacpUri.parse(Json.text(b, "uri"))
      val split = u.getPath.drop(1).split("/", 2)
      val path = "/" + split(1)
      val requestedView = Json.text(b, "view")
      if (DacpUri.origin(b.path("uri").asText) != DacpUri.origin(config.uri("")))
        return ItemSource.open(config, allocator, InputBinding(uri = Some(b.path("uri").asText), view = requestedView, scan = Option(b.get("sql")).map(x => ItemSql.parse(x.asText)), selection = Option(b.get("selection"))), cancel)
      val access = cancel.add(config.openDataset(split(0), () => cancel.active()))
      val meta = access.describe(path)
      val view = ItemViews.selectForRead(requestedView, meta, config.plugins)
      val queue = new FrameQueue(cancel)
      StreamProtocol.thread(cancel) {
        try {
          ItemFrameStreams.consume(access, path, view, meta.format, Option(b.get("sql")).map(x => ItemSql.parse(x.asText)),
            new StreamContext(allocator, () => cancel.active()), if (Set("records", "bytes")(view)) None else Some(DataViewSupports.named(config.plugins, view)), Option(b.get("selection")), Some(b.path("uri").asText))(queue.put)
          queue.put(StreamProtocol.frame("end")); queue.end()
        } finally access.close()
      }
      queue
    }

    /**
     * Wraps an input to record per-port metrics and to note the end frame. finish() is called
     * after the operator returns and fails the step if it never reached the end frame or if frames
     * follow it.
     */
    private final class TrackedInput(
        source: FrameSource,
        task: String,
        port: String,
        remote: Boolean
    ) extends FrameSource {
      private var ended = false
      def next(): Option[OperatorFrame] = {
        val f = source.next()
        f.foreach { x =>
          observed(task, "inputs", port, x, remote)
          if (StreamProtocol.header(x).path("type").asText == "end") ended = true
        }
        f
      }
      def finish(): Unit = {
        require(ended, "input not fully consumed"); require(source.next().isEmpty, "events after input end")
      }
      def close(): Unit = source.close()
    }

    /**
     * These fields are filled during planning and execution, and snapshot reports them: per-unit
     * runtime descriptors, the shared image, the runtime pid, the mode and the fusion decision.
     */
    private val unitRuntimes = new ConcurrentHashMap[String, JsonNode]()
    @volatile private var runtimeImage = ""
    @volatile private var runtimePid = 0L
    @volatile private var executionMode = "isolated_steps"
    @volatile private var fusionReason = "not_planned"
    @volatile private var fusionSelection: Option[JsonNode] = None

    /**
     * Decides whether the whole partition can run as one shared-process group and records the
     * reason in fusionReason. Checkpoints, disabled fusion, a test runner or a single step rule it
     * out. item_source steps are folded into their consumers, and external inputs become marker
     * uris remembered in external. Remote-routed ports are labelled p0, p1 and so on.
     */
    private def grouped(): Option[(PreparedOperatorGroup, Map[String, (String, String, JsonNode)], Map[String, (String, String)])] = {
      if (selectedCheckpoints.nonEmpty) { fusionReason = "checkpoint_boundary"; None }
      else if (!allowFusion) { fusionReason = "node_partition_not_fusible"; None }
      else if (runner.isEmpty && definitions.size >= 2) {
        val readers = definitions.filter(_.path("operator").asText == Jobs.ItemSource).map(t => t.path("id").asText -> t).toMap
        // An item_source step with no connected port, or with any remote route, cannot be folded
        // into its consumers.
        if (readers.values.exists(t => connectedPorts(definitions, t).isEmpty || t.path("output_routes").size > 0)) {
          fusionReason = "selected_transport_source"; return None
        }
        val external = scala.collection.mutable.Map.empty[String, (String, String, JsonNode)]
        val steps = definitions.filterNot(t => readers.contains(t.path("id").asText)).map { t =>
          val id = t.path("id").asText
          val bindings = t.path("inputs").fields.asScala.map { e =>
            val original = e.getValue
            // Reads from item_source steps are inlined as direct dataset inputs.
            val b = readers.get(original.path("task").asText).map { r =>
              require(original.path("port").asText == "result", "item_source has only result output")
              // The reader's view defaults to "records" when sql is present, otherwise to "auto".
              // source_task keeps the reader's id so its progress can still be reported.
              val b = Json.obj().put("uri", r.path("params").path("uri").asText)
                .put("view", r.path("params").path("view").asText(if (r.path("params").has("sql")) "records" else "auto"))
                .put("source_task", r.path("id").asText)
              if (r.path("params").has("selection")) b.set[JsonNode]("selection", r.path("params").path("selection"))
              if (r.path("params").has("sql")) b.put("sql", r.path("params").path("sql").asText)
              if (r.has("read_source")) b.put("origin", r.path("read_source").path("origin").asText).put("producer_identity", r.path("read_source").path("producer_identity").asText)
              b
            }.getOrElse(original)
            e.getKey -> (if (b.has("uri") || b.has("origin")) {
              // External inputs are replaced by marker uris on the union scheme. For example, step
              // "join" with port "left" maps to "/join_left", and the marker leads back to the
              // original binding.
              val marker = config.uri("union", s"/${id}_${e.getKey}")
              external(marker) = (id, e.getKey, b)
              InputBinding(Some(marker))
            } else InputBinding(task = Some(b.path("task").asText), port = b.path("port").asText))
          }.toMap
          Task(id, bindings, t.path("operator").asText,
            Json.mapper.convertValue(t.path("params"), classOf[JMap[String, Object]]),
            description = Option(t.get("description")).map(_.asText),
            title = Option(t.get("title")).map(_.asText))
        }
        // Only ports routed to a named remote consumer become group outputs. Local connections
        // stay inside the group.
        val connected = definitions.filterNot(t => readers.contains(t.path("id").asText)).flatMap { t =>
          t.path("output_routes").fields.asScala.filter(_.getValue.path("consumer_identity").asText.nonEmpty)
            .map(e => (t.path("id").asText, e.getKey))
        }.zipWithIndex.map { case (pair, i) => s"p$i" -> pair }.toMap
        if (config.operatorFusion == "isolated") { fusionReason = "isolated_by_policy"; None }
        else if (connected.isEmpty) { fusionReason = "no_selected_outputs"; None }
        else if (steps.size < 2) { fusionReason = "single_step"; None }
        else {
          // Every step in the group must already have a prepared operator contract. The cancel
          // check lets a stopped session leave during planning.
          val contracts = steps.map { t =>
            cancel.active()
            t.id -> Option(preparedOperators.get(t.id)).getOrElse(
              throw new IllegalStateException("operator environment was not prepared"))
          }.toMap
          fusionSelection = Some(FusionPolicy.decide(config.operatorFusion,
            JobPlan(steps, connected)).json)
          OperatorGroups.prepareResolved(config, JobPlan(steps, connected),
            OperatorGroups.resolveDeclared(JobPlan(steps, connected), contracts)) match {
            case Left(reason) => fusionReason = reason; None
            // On success the session switches to shared_process mode and records the group's
            // runtime descriptor and image for snapshots.
            case Right(group) =>
              executionMode = "shared_process"
              unitRuntimes.put("shared", OperatorLibrary.runtimeDescriptor(group.operator))
              runtimeImage = group.operator.image
              fusionReason = FusionPolicy.decide(config.operatorFusion,
                JobPlan(steps, connected)).reason
              Some((group, external.toMap, connected))
          }
        }
      } else { fusionReason = "single_step_or_test_runner"; None }
    }

    /**
     * Prepared operators are filled by prepareEnvironmentAsync, keyed by step id. preparedGroup is
     * set on the same thread and read by launch after start.
     */
    private val preparedOperators = new ConcurrentHashMap[String, ResolvedOperator]()
    private var preparedGroup: Option[(PreparedOperatorGroup, Map[String, (String, String, JsonNode)], Map[String, (String, String)])] = None
    @volatile private var preparedAt = 0L
    @volatile private var executionStartedAt = 0L

    /**
     * Runs on its own cancellable thread. item_source steps and reused steps are skipped because
     * neither runs an operator. preparingStep ties a failure to the step being prepared. The
     * prepared state is only written if no stop happened first. A timeout cause ends as expired;
     * any other failure ends as failed.
     */
    def prepareEnvironmentAsync(): Unit = StreamProtocol.thread(cancel) {
      try {
        prepareEnvironment.foreach(_(cancel))
        if (runner.isEmpty) {
          definitions.filterNot(t => t.path("operator").asText == Jobs.ItemSource || reusedSteps(t.path("id").asText)).foreach { t =>
            cancel.active()
            val task = Task(t.path("id").asText, Map.empty, t.path("operator").asText,
              Json.mapper.convertValue(t.path("params"), classOf[JMap[String, Object]]))
            preparingStep = Some(t)
            preparedOperators.put(task.id, executor.prepare(task, cancel))
            preparingStep = None
          }
          preparedGroup = grouped()
        }
        cancel.active()
        synchronized {
          if (!terminal) {
            preparedAt = Json.now(); state = "prepared"
            definitions.foreach { t =>
              states.put(t.path("id").asText, "prepared")
              taskRecords(t.path("id").asText).update("prepared")
            }
            historyRecord.update(state, snapshot)
          }
        }
      } catch {
        case t if NonFatal(t) =>
          logFailure(t)
          stop(if (cancel.cause(t).isInstanceOf[TimeoutException]) "expired" else "failed",
            Some(s"Environment preparation failed; request_id=$requestId"))
      }
    }

    /**
     * Opens each external input and wraps inlined item_source reads so the reader step moves from
     * running to succeeded once its end frame passes. Group events update step states and port
     * summaries. After the operator returns, inputs are checked, every output queue is ended, and
     * the session becomes ready_to_commit.
     */
    private def startGrouped(
        group: PreparedOperatorGroup,
        external: Map[String, (String, String, JsonNode)],
        selected: Map[String, (String, String)]
    ): Unit =
      StreamProtocol.thread(cancel) {
        try {
          val inputs = group.inputs.map { case (port, binding) =>
            val (task, name, b) = external(binding.uri.get)
            val raw =
              if (b.has("uri")) if (b.has("origin")) datasetInput(b) else localInput(b)
              else remoteInput(b)
            // Inlined item_source reads report progress under the reader step.
            val src = if (!b.has("source_task")) raw else new FrameSource {
              val read = b.path("source_task").asText
              states.put(read, "running")
              taskRecords(read).update("running")
              def next(): Option[OperatorFrame] = {
                val f = raw.next()
                f.foreach { x =>
                  observed(read, "outputs", "result", x, false)
                  if (StreamProtocol.header(x).path("type").asText == "end") {
                    states.put(read, "succeeded")
                    taskRecords(read).update("succeeded")
                  }
                }
                f
              }
              def close(): Unit = raw.close()
            }
            port -> new TrackedInput(src, task, name, b.has("origin"))
          }
          try {
            def event(h: JsonNode): Unit = {
              val id = h.path("task").asText
              require(taskRecords.contains(id), "unknown group task")
              if (h.path("type").asText == "task_state") {
                val state = h.path("state").asText
                // The group may only report running or succeeded. Failures arrive as exceptions
                // from execute instead.
                require(Set("running", "succeeded")(state), "invalid task state")
                runtimePid = h.path("runtime_pid").asLong
                states.put(id, state); taskRecords(id).update(state, snapshot)
              } else {
                val direction = h.path("direction").asText; val port = h.path("port").asText
                val remote = direction == "outputs" && outputs.get((id, port)).exists(_.consumer.nonEmpty)
                metrics.computeIfAbsent(s"$id/$direction/$port", _ => new PortMetrics(allocator)).summary(h, remote)
              }
            }
            executor.execute(group.task, inputs, { frame =>
              val name = StreamProtocol.header(frame).path("port").asText
              // The group port name maps to a label such as "p0", the label maps back to (step,
              // port), and the frame is renamed to that step's port before it is queued.
              val (_, label) = group.outputs(name)
              val pair = selected(label)
              outputs(pair).queue.put(StreamProtocol.rename(frame, pair._2))
            }, cancel, Some(group.operator), Some(event _), resources = resources)
            inputs.values.foreach(_.finish())
            outputs.values.foreach(_.queue.end())
            synchronized {
              if (!terminal) {
                state = "ready_to_commit"
                historyRecord.update(state, snapshot)
              }
            }
          } finally inputs.values.foreach(_.close())
        } catch { case t: Throwable =>
          logFailure(t)
          stop("failed", Some(s"Job execution failed; request_id=$requestId"))
          throw t
        }
      }

    /**
     * Returns snapshots of every session registered with the worker, not only this one.
     */
    private[dacp] def executionSnapshots: Vector[JsonNode] = sessions.values.asScala.toVector.map(_.snapshot)

    /**
     * Start is accepted only from prepared, and the started flag rejects a second call. The
     * timeout restarts with the execution limit. launch runs on a separate thread, and its failure
     * ends as expired, cancelled or failed according to the cancel cause.
     */
    def start(): Unit = {
      synchronized {
        if (state != "prepared") throw new UnionFailure(FlightStatusCode.ALREADY_EXISTS, s"execution cannot start in state $state")
        if (!started.compareAndSet(false, true)) throw new UnionFailure(FlightStatusCode.ALREADY_EXISTS, "execution already started")
        cancel.restartTimeout(timeoutSeconds)
        executionStartedAt = Json.now(); state = "running"; historyRecord.update(state, snapshot)
      }
      StreamProtocol.thread(cancel) {
        try {
          cancel.active()
          launch()
        } catch { case t if NonFatal(t) =>
          logFailure(t)
          val reason = cancel.cause(t) match { case _: TimeoutException => "expired"; case _: CancellationException => "cancelled"; case _ => "failed" }
          stop(reason, Some(s"Job initialization failed; request_id=$requestId"))
        }
      }
    }

    /**
     * A prepared group takes over the whole run. Otherwise each step gets a thread. Its inputs
     * come from a local dataset, a remote upstream stream, or the claimed queue of a local
     * upstream port. Operator bindings all use one placeholder uri, because the data arrives
     * through the inputs map.
     */
    private def launch(): Unit = {
      val group = preparedGroup
      cancel.active()
      // A prepared shared-process group replaces the per-step threads.
      group.foreach { case (plan, external, selected) =>
        startGrouped(plan, external, selected)
        return
      }
      val threads = definitions.map { t =>
        StreamProtocol.thread(cancel) {
          val taskId = t.path("id").asText
          try {
            states.put(taskId, "waiting_inputs"); taskRecords(taskId).update("waiting_inputs")
            var checkpointWriter: Option[CheckpointWriter] = None
            val inputs = t.path("inputs").fields.asScala.map { e =>
              val b = e.getValue
              val src: FrameSource =
                if (b.has("uri")) localInput(b)
                else if (b.has("origin")) remoteInput(b)
                else {
                  val out = output(b.path("task").asText, b.path("port").asText)
                  out.claimLocal()
                  out.queue
                }
              e.getKey -> new TrackedInput(src, taskId, e.getKey, b.has("origin"))
            }.toMap
            val bindings = inputs.keys.map(p => p -> InputBinding(Some(config.uri("union", "/item")))).toMap
            val task = Task(taskId, bindings, t.path("operator").asText,
              Json.mapper.convertValue(t.path("params"), classOf[JMap[String, Object]]),
              description = Option(t.get("description")).map(_.asText), title = Option(t.get("title")).map(_.asText),
              declaredOutputPorts = connectedPorts(definitions, t).toVector.sorted,
              operatorProxyPath = proxyPath)
            states.put(taskId, "running"); taskRecords(taskId).update("running")
            var seen = Set.empty[String]
            val phases = scala.collection.mutable.Map.empty[String, Long]
            // Records each emitted port for the completeness check. Frames for unconnected ports
            // are dropped. Checkpointed ports go only to the writer and reach consumers later by
            // replay.
            val emit: OperatorFrame => Unit = { f =>
              val h = StreamProtocol.header(f); val port = h.path("port").asText; seen += port
              outputs.get((taskId, port)).foreach { out =>
                observed(taskId, "outputs", port, f, out.consumer.nonEmpty)
                if (selectedCheckpoints.getOrElse(taskId, Set.empty[String])(port)) checkpointWriter.get.append(port, f)
                else out.queue.put(f)
              }
            }
            try {
              // A reused step replays its stored ports straight into their queues and counts them
              // as produced. The operator is not run.
              if (reusedSteps(taskId)) {
                checkpointRun.get.data.replay(taskId, selectedCheckpoints(taskId), cancel)(f =>
                  outputs(taskId -> StreamProtocol.header(f).path("port").asText).queue.put(f))
                seen ++= selectedCheckpoints(taskId)
              } else {
                selectedCheckpoints.get(taskId).foreach(ports => checkpointWriter = Some(checkpointRun.get.data.begin(taskId, ports, () => cancel.active())))
                // item_source steps read directly: a pinned read_source uses datasetInput, a
                // foreign uri uses ItemSource, and a local uri uses localInput. Every frame is
                // renamed to the "result" port.
                val source = Jobs.readBinding(task).map { binding =>
                  val b = Json.obj().put("uri", binding.uri.get).put("view", binding.view)
                  binding.selection.foreach(n => b.set[JsonNode]("selection", n))
                  if (task.params.containsKey("sql")) b.put("sql", task.params.get("sql").toString)
                  if (t.has("read_source")) {
                    b.put("origin", t.path("read_source").path("origin").asText).put("producer_identity", t.path("read_source").path("producer_identity").asText)
                    datasetInput(b)
                  } else if (DacpUri.origin(binding.uri.get) != DacpUri.origin(config.uri("")))
                    ItemSource.open(config, allocator, binding, cancel)
                  else localInput(b)
                }
                source match {
                  case Some(src) => try { var f = src.next(); while (f.nonEmpty) { emit(StreamProtocol.rename(f.get, "result")); f = src.next() } } finally src.close()
                  case None =>
                    runner match {
                      case Some(run) => run(task, inputs, emit, cancel, sinks)
                      case None =>
                        val op = Some(Option(preparedOperators.get(taskId)).getOrElse(
                          throw new IllegalStateException("operator environment was not prepared")))
                        executor.execute(task, inputs, emit, cancel, op,
                          runtimeDescriptor = Some(r => unitRuntimes.put(taskId, r)),
                          resources = resources, sinkTransactions = Some(sinks), jobId = id, executionId = id)
                    }
                }
                // After the operator returns, every input must have been read to its end, and
                // every connected port must have produced a frame.
                inputs.values.foreach(_.finish())
                require(connectedPorts(definitions, t).subsetOf(seen), "declared connection port not produced")
                cancel.active()
                // The writer commits first, and the stored frames are then replayed into the
                // queues, so downstream steps only receive checkpointed ports after the commit
                // succeeds.
                checkpointWriter.foreach(_.commit())
                selectedCheckpoints.get(taskId).foreach(ports => checkpointRun.get.data.replay(taskId, ports, cancel) { f =>
                  outputs(taskId -> StreamProtocol.header(f).path("port").asText).queue.put(f)
                })
              }
              cancel.active()
              // Only this step's queues are ended, so downstream readers see end-of-stream only
              // after the step succeeds.
              outputs.filter(_._1._1 == taskId).values.foreach(_.queue.end())
              states.put(taskId, "succeeded"); taskRecords(taskId).update("succeeded", snapshot)
            } finally {
              try inputs.values.foreach(_.close())
              finally checkpointWriter.foreach { writer => try writer.close() catch {
                case e if NonFatal(e) => checkpointCleanupError = Some(e)
                  throw new SinkDiscardException("Checkpoint cleanup failed", e)
              } }
            }
          } catch {
            // Any Throwable, fatal ones included, records the step, stops the session as failed
            // and is rethrown on the step thread.
            case error: Throwable =>
              logFailure(error, Some(t))
              stop("failed", Some(s"Job execution failed; request_id=$requestId"))
              throw error
          }
        }
      }
      threads.foreach(workers.add)
      // The watcher joins the step threads in 100 ms slices and checks the cancel handle between
      // them, so a timeout or stop ends the wait. When all threads are done, the session moves to
      // ready_to_commit unless a stop already made it terminal.
      StreamProtocol.thread(cancel) {
        threads.foreach { thread => while (thread.isAlive) { cancel.active(); thread.join(100) } }
        synchronized { if (!terminal) { state = "ready_to_commit"; historyRecord.update(state, snapshot) } }
      }
    }

    /**
     * The preparation duration runs from creation to prepared, or to finished, or to now. For
     * example, created 1000 and prepared 1500 give 500. The execution duration stays 0 until
     * start, then runs to finished or now.
     */
    def snapshot: JsonNode = {
      val n = Json.obj().put("sink_cleanup_complete", cleanupComplete)
        .put("commit_started", sinks.commitStarted)
      failure.foreach(f => n.set[JsonNode]("failure", ExecutionFailure.publicCopy(f)))
      checkpointRun.foreach(run => n.set[JsonNode]("checkpoints", run.data.snapshot))
      cleanupError.foreach(n.put("sink_cleanup_error", _))
      val sinkStates = n.putObject("sinks"); sinks.states.foreach { case (k, v) => sinkStates.put(k, v) }
      n.put("history_record_id", historyRecord.id).put("execution_id", id).put("name", jobName).put("union_id", union).put("state", state)
        .put("created_at_ms", created).put("finished_at_ms", finished)
        .put("execution_mode", executionMode)
        .put("fusion_reason", fusionReason)
        .put("runtime_pid", runtimePid)
      n.put("operator_fusion", config.operatorFusion)
      fusionSelection.foreach(s => n.set[JsonNode]("fusion_selection", s))
      n.put("prepared_at_ms", preparedAt)
        .put("execution_started_at_ms", executionStartedAt)
      n.put("preparation_duration_ms",
        (if (preparedAt > 0) preparedAt else if (finished > 0) finished else Json.now()) - created)
        .put("execution_duration_ms",
          if (executionStartedAt == 0) 0L else (if (finished > 0) finished else Json.now()) - executionStartedAt)
      n.set[JsonNode]("resources", resources.json)
      val units = n.putArray("execution_units")
      // Shared mode lists one shared unit plus one host unit per item_source step. Isolated
      // planning lists one unit per step. When planning never ran, as with a test runner, the list
      // stays empty.
      if (executionMode == "shared_process") {
        val unit = units.addObject().put("id", "shared").put("mode", "shared_process")
          .put("runtime_image", runtimeImage).put("state", state).put("reason", fusionReason)
        val steps = unit.putArray("steps"); definitions.filterNot(_.path("operator").asText == Jobs.ItemSource).foreach(t => steps.add(t.path("id").asText))
        definitions.filter(_.path("operator").asText == Jobs.ItemSource).foreach { t =>
          val u = units.addObject().put("id", t.path("id").asText).put("mode", "host_stream_source")
            .put("state", Option(states.get(t.path("id").asText)).getOrElse(state))
          u.putArray("steps").add(t.path("id").asText)
        }
      } else if (fusionReason != "not_planned") definitions.foreach { t =>
        val id = t.path("id").asText
        val u = units.addObject().put("id", id)
          .put("mode", if (t.path("operator").asText == Jobs.ItemSource) "host_stream_source" else "isolated_step")
          .put("reason", fusionReason).put("state", Option(states.get(id)).getOrElse(state))
        u.putArray("steps").add(id)
      }
      // Runtime descriptors recorded for a unit id, such as "shared" or a step id, are merged into
      // that unit's entry.
      units.elements.asScala.foreach { u =>
        Option(unitRuntimes.get(u.path("id").asText)).foreach { r =>
          r.fields.asScala.foreach(e => u.asInstanceOf[ObjectNode].set[JsonNode](e.getKey, e.getValue))
        }
      }
      val stepStates = n.putObject("steps"); states.asScala.toSeq.sortBy(_._1).foreach { case (k, v) => stepStates.put(k, v) }
      val portMetrics = n.putObject("ports"); metrics.asScala.toSeq.sortBy(_._1).foreach { case (k, v) => portMetrics.set[JsonNode](k, v.snapshot) }
      n
    }
    /**
     * Called by the monitor every second. A revoked credential, a lost grant or a failed cancel
     * check ends the session. A timeout ends it as expired and anything else as failed. Terminal
     * sessions are skipped.
     */
    def check(): Unit = if (!terminal) try {
      require(serviceCredential.forall(config.credentials.valid),
        "Union service credential revoked or expired")
      grant(union, owner); cancel.active()
    } catch {
      case _: TimeoutException => stop("expired")
      case NonFatal(_) => stop("failed")
    }
    /**
     * The cancel handle is closed before waiting for the workers. A cleanup failure is logged as
     * the session's failure and not rethrown.
     */
    def close(): Unit = { cancel.close()
      try awaitStopped()
      catch { case t if NonFatal(t) => logFailure(t) }
    }
  }

  private[dacp] def executionSnapshots: Vector[JsonNode] = sessions.values.asScala.toVector.map(_.snapshot)

  /**
   * Every second, each session is rechecked and evicted once its retention has passed. For
   * example, retention 600 means 600000 ms after finished, and remove(id, s) only drops this exact
   * instance. A checkpoint run is dropped when it has been idle longer than execution, preparation
   * and retention combined and no attached session is active.
   */
  def start(): Unit = {
    monitor.scheduleWithFixedDelay(new Runnable {
      def run(): Unit = try {
        sessions.values.asScala.foreach { s =>
          s.check()
          if (s.terminal && Json.now() - s.finished > settings.retentionSeconds * 1000L) {
            sessions.remove(s.id, s); s.close()
          }
        }
        UnionWorker.this.synchronized {
          val limit = (settings.executionTimeoutSeconds + settings.preparationTimeoutSeconds + settings.retentionSeconds) * 1000L
          checkpointRuns.toVector.foreach { case (key, run) =>
            if (Json.now() - run.touched > limit &&
              !sessions.values.asScala.exists(s => s.checkpointRun.contains(run) && !s.terminal)) {
              sessions.values.asScala.filter(_.checkpointRun.contains(run)).foreach(_.awaitStopped())
              run.data.close(); checkpointRuns -= key
            }
          }
        }
      } catch { case t if NonFatal(t) =>
        LoggerFactory.getLogger(getClass).error(
          s"Background request failed: operation=execution.cleanup request_id=${Json.uuid()} job_id=unavailable", t)
      }
    }, 1L, 1L, TimeUnit.SECONDS)
    println(s"union worker listening on ${config.uri("")}; identity ${tls.identity}")
  }
  /**
   * Runs once. Every session is stopped first, so all workers are cancelled before any close waits
   * on them. Then the checkpoint stores and the remote client are closed.
   */
  def close(): Unit = if (stopped.compareAndSet(false, true)) {
    monitor.shutdownNow(); sessions.values.asScala.foreach(_.stop("cancelled"))
    sessions.values.asScala.foreach(_.close())
    synchronized { checkpointRuns.values.foreach(_.data.close()); checkpointRuns.clear() }
    remote.close()
  }
}
