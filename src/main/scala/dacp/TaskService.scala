/*
 * Serves Arrow Flight exchanges that run either a whole job or one worker task, and streams
 * operator frames back to the caller. Each call gets a StreamCancel that combines client
 * cancellation, a union lease check and a timeout, and every helper thread and remote connection
 * is tied to it. A job request with an execution policy runs on the embedded or a new JobEngine; a
 * job without one goes to coordinate. coordinate delegates the job to a single remote node, runs
 * it locally, or sends each step to its node through peer and wires step outputs into downstream
 * queues. Worker-task requests, including the ones peer sends, are checked against a fixed key
 * set, fed from per-port FrameQueues and run by the TaskExecutor. The outcome and per-port metrics
 * are written to the execution record in a finally block.
 */
package dacp

import com.google.protobuf.ByteString
import dacp.protocol.Metadata
import dacp.union.*
import java.util.concurrent.*
import org.apache.arrow.flight.*
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.VarBinaryVector
import org.slf4j.LoggerFactory
import scala.jdk.CollectionConverters.*
import xstream.data.{Data, PluginSchemas}
import xstream.engine.*
import xstream.execution.*
import xstream.execution.StreamProtocol.*
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Holds two separate capacity limits: permits for worker tasks and jobs for job requests. It also
 * tracks every live exchange's cancel handle so close can stop them all.
 */
class TaskService(
    config: Config,
    allocator: BufferAllocator,
    executor: TaskExecutor,
    embedded: Option[JobEngine] = None
) extends AutoCloseable:
  /**
   * Slots for worker-task requests; a permit is taken with tryAcquire, so a full node rejects the
   * call at once instead of queueing it.
   */
  private val permits = config.taskSlots
  /**
   * Caps job requests at maxConcurrentTasks; coordinate also compares its count of local steps
   * against this same limit.
   */
  private val jobs = Semaphore(config.maxConcurrentTasks)
  /**
   * Concurrent set, because exchanges add and remove their handles from different Flight threads
   * while close iterates it.
   */
  private val active = ConcurrentHashMap.newKeySet[StreamCancel]()

  /**
   * Waits in 50 ms slices and calls c.active() between them, so a disconnect or timeout is noticed
   * while the thread is still running instead of blocking in an unbounded join.
   */
  private def join(t: Thread, c: StreamCancel): Unit =
    while t.isAlive do
      c.active(); t.join(50)
    // One more check after the thread has exited, so a state change during the last wait is not
    // missed.
    c.active()

  /**
   * Flow: check the request, take a permit, run it as a job or a task, send a final "complete"
   * frame, and finish with writer.completed(). Every path, including failures, reaches the finally
   * block, which records the final state and releases resources.
   */
  def exchange(
      ctx: FlightProducer.CallContext,
      reader: FlightStream,
      writer: FlightProducer.ServerStreamListener,
      audit: Option[AccessEvent] = None
  ): Unit =
    val serviceLease =
      // Only union-authenticated calls carry a lease; the cancel predicate trips once the lease
      // check returns false.
      if Rpc.isAuthenticatedCall && Rpc.principal.kind == "union" then Some(Rpc.principal.active) else None
    val cancel = StreamCancel(
      () => ctx.isCancelled || writer.isCancelled || serviceLease.exists(check => !check()),
      config.executionTimeoutSeconds
    )
    // Registered before any work starts, so close() can cancel this exchange at any point.
    active.add(cancel)
    val root = VectorSchemaRoot.create(PluginSchemas.bytes, allocator)
    var acquired: Semaphore = null
    var record: ExecutionHistory#Record = null
    var finalState = "failed"
    var failureMessage: Option[String] = None
    val metrics = ConcurrentHashMap[String, PortMetrics]()
    // Polls cancel.active() every 50 ms so the cancel conditions are checked even while this
    // thread is blocked on I/O. The loop never ends by itself; the finally block interrupts it.
    val monitor = thread(
      cancel,
      () =>
        while true do
          cancel.active()
          Thread.sleep(50)
    )
    try
      val owner =
        // Falls back to the Flight peer identity, or "anonymous", when the call has no union
        // identity.
        try Rpc.identity
        catch case _: UnionFailure => Option(ctx.peerIdentity).getOrElse("anonymous")
      // The record is created first, so any later failure, including a malformed request, is still
      // stored with a final state.
      record = config.executionHistory
        .begin("dacp_exchange", audit = Json.obj().put("node", DacpUri.origin(config.uri(""))).put("owner", owner))
      audit.foreach(_.job(record.id))
      val bytes = reader.getDescriptor.getCommand
      require(bytes.length <= 1048576, "request exceeds 1 MiB")
      val request = Metadata.OperatorRequest.parseFrom(bytes)
      // Only job requests may carry an execution policy or the retry-aware flag; a worker-task
      // request with either is rejected.
      require(
        request.hasJobYaml || (request.getExecutionPolicyYaml.isEmpty && !request.getRetryAware),
        "worker requests cannot contain job policy"
      )
      // Started before any frame is emitted; the "execution" acknowledgement below is the first
      // frame written through this root.
      writer.start(root)
      if request.hasJobYaml then
        // Fails with "job capacity reached" rather than waiting. acquired is set only after the
        // permit is held, so finally never releases a permit it did not take.
        require(jobs.tryAcquire(), "job capacity reached")
        acquired = jobs
        record.update("running", Json.obj().put("request_type", "job"))
        val yaml = request.getJobYaml
        // An empty policy gives an empty object, and that emptiness later decides whether the job
        // is coordinated or run with a policy.
        val raw =
          if request.getExecutionPolicyYaml.isEmpty then Json.obj()
          else YamlDocument.parse(request.getExecutionPolicyYaml.toStringUtf8)
        RemoteJobPolicy.validateYaml(yaml)
        val plan = Jobs.resolveReads(Jobs.parse(yaml), config.uri(""))
        plan.steps.foreach(Jobs.authorizeSource(config, _))
        plan.steps.foreach(DatasetPublication.requireTask(config, allocator, _))
        val policy = ExecutionPolicy.parse(raw, plan)
        RepositoryEndpoints.validate(config, plan, cancel.active)
        // The policy timeout may be shorter than the server limit but never longer; for example,
        // 600 against a limit of 300 is rejected.
        val timeout = policy.timeoutSeconds.getOrElse(config.executionTimeoutSeconds)
        require(timeout <= config.executionTimeoutSeconds, "timeout_seconds exceeds server limit")
        require(policy.maxRetries == 0 || request.getRetryAware, "automatic retries require a retry-aware client callback")
        // Child cancel with the job's own timeout. Its predicate only calls the parent's
        // checkState and returns false, so it ends through the parent's state or its own timeout.
        val scoped = StreamCancel(
          () =>
            cancel.checkState(); false,
          timeout
        )
        cancel.add(scoped)
        val detail =
          Json.obj().put("job_yaml", yaml).put("name", plan.name).put("execution_mode", "isolated_steps")
        detail.put("execution_policy_yaml", YamlDocument.dump(policy.submitted))
        detail.set("execution_policy", policy.submitted)
        // The effective policy is deep-copied before timeout_seconds is added, so the parsed
        // policy object is left unchanged.
        detail.set("effective_execution_policy", policy.effective.deepCopy().asInstanceOf[ObjectNode].put("timeout_seconds", timeout))
        record.update("running", detail)
        // Acknowledge acceptance to the client with the execution id before the job runs.
        val accepted = Json.obj().put("type", "execution").put("port", "").put("execution_id", record.id)
        emit(OperatorFrame(Data.mapper.writeValueAsBytes(accepted)), writer, root, cancel, metrics)
        // A non-empty policy runs the plan on this node through JobEngine. Every step must
        // therefore be local, and every input URI must pass the prefix check here.
        if raw.size > 0 then
          plan.steps.foreach { t =>
            Jobs.authorizeSource(config, t)
            require(
              t.node.forall(value => DacpUri.node(value) == DacpUri.origin(config.uri(""))),
              "execution policy on DACP Server requires local steps; use Union for cross-node execution"
            )
            t.inputs.values.flatMap(_.uri).foreach { uri =>
              require(
                config.taskInputPrefixes.isEmpty || config.taskInputPrefixes.exists(prefix => DacpUri.within(uri, prefix)),
                "FORBIDDEN: task input URI prefix denied"
              )
            }
          }
          // Records step ids, operators, titles and descriptions before execution; each result
          // frame is then stamped with the execution id through result.
          val steps = detail.putArray("steps")
          plan.steps.foreach { t =>
            val entry = steps.addObject().put("id", t.id).put("operator", t.operator)
            t.title.foreach(entry.put("title", _))
            t.description.foreach(entry.put("description", _))
          }
          record.update("running", detail)
          (embedded.getOrElse(JobEngine(config, allocator, Some(source), Some(executor))))
            .execute(plan, policy, record, f => result(f, record, writer, root, cancel, metrics), scoped)
        else coordinate(yaml, f => result(f, record, writer, root, cancel, metrics), scoped, record)
      else
        // Not a job, so the request must be a worker task; a request with neither is an invalid
        // argument.
        if !request.hasTaskYaml then throw IllegalArgumentException("missing exchange request")
        require(permits.tryAcquire(), "node task capacity reached")
        acquired = permits
        val n = YamlDocument.parse(request.getTaskYaml.toStringUtf8)
        // The key set must match exactly: id, operator, params, ports and sources are required,
        // and only parent_execution_id, title and description may be added. peer builds requests
        // of exactly this shape.
        require(
          n.isObject &&
            Set("id", "operator", "params", "ports", "sources").subsetOf(n.fieldNames.asScala.toSet) &&
            n.fieldNames.asScala.toSet.subsetOf(
              Set("id", "operator", "params", "ports", "sources", "parent_execution_id", "title", "description")
            ),
          "invalid worker request"
        )
        val details = Json.obj().put("request_type", "task").put("task_id", n.path("id").asText)
        Option(n.get("title")).foreach(v => details.set("title", v))
        Option(n.get("description")).foreach(v => details.set("description", v))
        // An object operator is recorded as "inline:" plus its runtime; the check further down
        // still rejects anything but a text operator.
        details.put("operator", if n.path("operator").isObject then "inline:" + n.path("operator").path("runtime").asText else n.path("operator").asText)
        if n.has("parent_execution_id") then details.put("parent_execution_id", Json.id(Json.text(n, "parent_execution_id")))
        details.set("sources", n.path("sources"))
        record.update("running", details)
        val sources = n.path("sources").elements.asScala.map(_.asText).toVector
        require(n.path("sources").isArray, "source provenance must be a list")
        sources.foreach { uri =>
          val u = DacpUri.parse(uri)
          // A source must name an item, meaning at least two path segments: "/ds/item" splits into
          // two parts and passes, while "/ds" gives one part and fails.
          require(u.getPath().stripPrefix("/").split("/", 2).length == 2, "input must be an item")
          require(
            config.taskInputPrefixes.isEmpty || config.taskInputPrefixes.exists(prefix => DacpUri.within(uri, prefix)),
            "FORBIDDEN: task input URI prefix denied"
          )
        }
        // Port names must be unique, because each one keys its own FrameQueue and its own
        // start/end tracking.
        val ports = n.path("ports").elements.asScala.map(_.asText).toVector
        require(n.path("ports").isArray && ports.distinct.size == ports.size, "invalid worker ports")
        val inputMetadata = Json.obj()
        val savedInputs = inputMetadata.putObject("inputs")
        // Every port records only the first source URI; any further sources are kept solely in the
        // provenance list.
        ports.foreach { p =>
          val entry = savedInputs.putObject(p)
          sources.headOption.foreach(entry.put("uri", _))
        }
        record.update("running", inputMetadata)
        require(n.path("params").isObject, "params must be a mapping")
        require(n.path("operator").isTextual(), "FORBIDDEN: remote workers require public versioned operators")
        // Each port is bound to the first source URI, or to an "upstream" task binding when
        // sources is empty; the frames themselves still arrive over this stream.
        val task = Task(
          n.path("id").asText,
          ports
            .map(p =>
              p -> sources.headOption
                .map(u => InputBinding(uri = Some(u)))
                .getOrElse(InputBinding(task = Some("upstream")))
            )
            .toMap,
          n.path("operator").asText,
          Data.mapper.convertValue(n.path("params"), classOf[java.util.LinkedHashMap[String, Object]]),
          description = Option(n.get("description")).map { value =>
            require(value.isTextual, "description must be a string")
            value.asText
          },
          title = Option(n.get("title")).map { value =>
            require(value.isTextual, "title must be a string")
            value.asText
          }
        )
        DatasetPublication.requireTask(config, allocator, task)
        Jobs.validate(task)
        // One queue per port, each tied to this exchange's cancel handle.
        val queues = ports.map(p => p -> FrameQueue(cancel)).toMap
        var started = Set.empty[String]
        // Reads exactly one start frame per port before execution, in any order. With ports [a,
        // b], the first two frames must be starts for a and b, and a repeated start is rejected.
        ports.indices.foreach { _ =>
          require(reader.next(), "missing input metadata"); val f = receive(reader.getRoot)
          val h = header(f); val port = h.path("port").asText
          require(h.path("type").asText == "start" && queues.contains(port) && !started(port), "invalid input metadata")
          started += port; metric("inputs", f, metrics); queues(port).put(f)
        }
        // Reads the rest of the stream while the executor runs, so input and output can proceed
        // together. Only data and end frames are accepted, each port may end once, and every port
        // must have ended when the stream closes.
        val incoming = thread(
          cancel, () =>
            var ended = Set.empty[String]
            while reader.next() do
              val f = receive(reader.getRoot); val h = header(f); val port = h.path("port").asText
              require(queues.contains(port) && !ended(port), "unexpected input port")
              require(Set("data", "end")(h.path("type").asText), "invalid input event"); metric("inputs", f, metrics); queues(port).put(f)
              if h.path("type").asText == "end" then ended += port
            require(ended == ports.toSet, "input stream truncated"),
        )
        // Runs on the calling thread and sends each output through emit, which also counts it
        // under "outputs/<port>".
        executor.execute(task, queues, f => emit(f, writer, root, cancel, metrics), cancel)
        // The reader thread is joined after the executor finishes, so a truncated input or a bad
        // frame still fails the call.
        join(incoming, cancel)
      // "complete" is sent only after all outputs; peer and peerJob rely on this frame and treat a
      // stream without it as truncated.
      emit(frame("complete"), writer, root, cancel, metrics); writer.completed(); finalState = "succeeded"
    catch
      // Direct cancellation only records a state; no error is written to the client.
      case cancelled: CancellationException =>
        finalState = "cancelled"; failureMessage = Some(Option(cancelled.getMessage).getOrElse("client disconnected"))
      case raw: Throwable =>
        // The thrown exception passes through cancel.cause, and the state is chosen from the
        // result: a TimeoutException becomes "expired", a CancellationException becomes
        // "cancelled", and anything else becomes "failed".
        val t = cancel.cause(raw)
        finalState = t match
          case _: TimeoutException            => "expired"
          case _: CancellationException       => "cancelled"
          case _                              => "failed"
        // The client and the record get a fixed text with an optional request id, never the
        // exception message; the details go to the audit event or the log.
        failureMessage =
          Some("Job execution failed" + audit.map(event => s"; request_id=${event.requestId}").getOrElse(""))
        audit match
          case Some(event) => event.failure(t)
          case None        => LoggerFactory.getLogger(classOf[TaskService]).warn("operator exchange failed", t)
        val status =
          // A message containing "FORBIDDEN" maps to UNAUTHORIZED; a failed require throws
          // IllegalArgumentException, which maps to INVALID_ARGUMENT; everything else is INTERNAL.
          if Option(t.getMessage).exists(_.contains("FORBIDDEN")) then CallStatus.UNAUTHORIZED
          else if t.isInstanceOf[IllegalArgumentException] then CallStatus.INVALID_ARGUMENT
          else CallStatus.INTERNAL
        // No error is written to a writer that is already cancelled.
        if !writer.isCancelled then
          writer.error(
            status
              .withDescription(
                "Job execution failed" + audit.map(event => s"; request_id=${event.requestId}").getOrElse("")
              )
              .toRuntimeException
          )
    finally
      // The nested try makes the cleanup below run even if writing the record throws.
      try
        if record != null then
          val detail = Json.obj()
          val ports = detail.putObject("ports")
          // Each metric key is "inputs/<port>" or "outputs/<port>", so the record holds one
          // snapshot per direction and port.
          metrics.asScala.foreach((key, value) => ports.set(key, value.snapshot))
          record.update(finalState, detail, failureMessage)
      finally
        // The cancel is closed before the monitor is interrupted and the permit is released, which
        // ends helper threads and connections tied to this exchange.
        cancel.close(); monitor.interrupt()
        if acquired != null then acquired.release()
        active.remove(cancel)
        root.close()

  /**
   * Opens a URI-bound input. Both JobEngine and coordinate's step threads use it, and subclasses
   * can override it.
   */
  protected def source(binding: InputBinding, c: StreamCancel): FrameSource =
    ItemSource.open(config, allocator, binding, c)

  /**
   * Places each step on a node and runs the plan in one of three ways: delegating the whole job to
   * one remote node, running it locally on JobEngine, or sending each step separately through
   * peer.
   */
  private def coordinate(
      yaml: String,
      emit: OperatorFrame => Unit,
      c: StreamCancel,
      record: ExecutionHistory#Record,
  ): Unit =
    RemoteJobPolicy.validateYaml(yaml)
    val plan = Jobs.resolveReads(Jobs.parse(yaml), config.uri(""))
    RepositoryEndpoints.validate(config, plan, c.active)
    val details = Json.obj()
    val steps = details.putArray("steps")
    plan.steps.foreach { t =>
      val entry = steps.addObject().put("id", t.id).put("operator", t.operator)
      t.title.foreach(entry.put("title", _))
      t.description.foreach(entry.put("description", _))
    }
    record.update("running", details)
    plan.steps.foreach(Jobs.authorizeSource(config, _))
    plan.steps.foreach(DatasetPublication.requireTask(config, allocator, _))
    record.update("running", Json.obj().put("job_yaml", yaml)) // persist submitted job as soon as it is validated
    val local = DacpUri.origin(config.uri(""))
    // Steps may target only the configured task peers or this node.
    val allowed = config.taskPeers.map(DacpUri.node).toSet + local
    var targets = Map.empty[String, String]
    var provenance = Map.empty[String, Vector[String]]
    // Each edge is (upstream step, upstream port, downstream step, downstream port), built from
    // task-bound inputs.
    val edges = plan.steps.flatMap { t =>
      t.inputs.toVector.flatMap((port, b) => b.task.map(up => (up, b.port, t.id, port)))
    }
    // Each upstream output port may feed at most one consumer; fan-out needs a duplicating
    // operator.
    require(
      edges.map(e => (e._1, e._2)).distinct.size == edges.size,
      "fan-out requires an explicit duplicating operator; one consumer per output port",
    )
    require(
      plan.outputs.values.toVector.distinct.size == plan.outputs.size,
      "duplicate selected output",
    )
    // A port that feeds another step cannot also be a selected output, so every frame has exactly
    // one destination.
    require(
      !plan.outputs.values.exists(p => edges.exists(e => (e._1, e._2) == p)),
      "a consumed output cannot also be a terminal result",
    )
    // One queue per consuming (step, port) pair; the router in the step threads fills them.
    val queues = edges.map(e => (e._3, e._4) -> FrameQueue(c)).toMap
    // Steps are handled in plan order, and upstream steps must come first: both provenance(up) and
    // targets(b.task.get) fail on a step that has not been placed yet.
    plan.steps.foreach { t =>
      val uris = (Jobs.readBinding(t).flatMap(_.uri).toVector ++
        t.inputs.values.toVector.flatMap(b => b.uri.toVector ++ b.task.toVector.flatMap(provenance)).distinct)
      provenance += t.id -> uris
      // The anchor is the input whose port name sorts first. For inputs {a: URI on node n1, b:
      // task t0}, port a wins and the step goes to n1.
      val anchor = t.inputs.toVector.sortBy(_._1).headOption.map(_._2)
      // An explicit node wins. Otherwise the anchor's URI origin is used, or its upstream step's
      // target; a step with no inputs runs locally.
      val target = t.node
        .map(DacpUri.node)
        .getOrElse(
          anchor
            .map(b => b.uri.map(DacpUri.origin).getOrElse(targets(b.task.get)))
            .getOrElse(local)
        )
      require(allowed(target), "FORBIDDEN: task target not in task_peers")
      targets += t.id -> target
    }
    // Delegate the whole job when every step targets the same remote node.
    if targets.values.toSet.size == 1 && targets.values.head != local then
      record.update("running", Json.obj().put("execution_mode", "delegated_job").put("target", targets.values.head))
      // The remote node receives only the YAML; this node relays its frames and does not send the
      // steps on their own.
      return peerJob(targets.values.head, yaml, emit, c)
    // Steps read their input URIs on this node, so every one must fall within the allowed prefixes
    // before any step starts.
    plan.steps.flatMap(_.inputs.values.flatMap(_.uri)).foreach { uri =>
      require(
        config.taskInputPrefixes.isEmpty || config.taskInputPrefixes.exists(prefix => DacpUri.within(uri, prefix)),
        "FORBIDDEN: task input URI prefix denied"
      )
    }
    // A job with every step on this node runs in JobEngine with an empty policy instead of as
    // separate steps.
    if targets.values.toSet == Set(local) then
      (embedded.getOrElse(JobEngine(config, allocator, Some(source), Some(executor))))
        .execute(plan, ExecutionPolicy.parse(Json.obj(), plan), record, emit, c)
      return
    record.update("running", Json.obj().put("execution_mode", "isolated_steps").put("fusion_reason", "different_nodes"))
    // Each local step becomes a separate worker exchange on this node, so more local steps than
    // maxConcurrentTasks are rejected up front.
    require(
      targets.values.count(_ == local) <= config.maxConcurrentTasks,
      "pipeline needs more local task slots; increase max_concurrent_tasks",
    )
    // Collects frames from the selected outputs, renamed to their output labels, for the loop at
    // the end.
    val terminal = FrameQueue(c)
    val completed = ConcurrentHashMap.newKeySet[String]()
    // One thread per step. URI inputs open a source, and task inputs read the queue that the
    // upstream step's router fills.
    val threads = plan.steps.map(
      t =>
        thread(
          c,
          () =>
            val inputs = t.inputs.map(
              (port, b) =>
                port -> b.uri
                  .map(_ => source(b, c))
                  .getOrElse(queues((t.id, port)))
            )
            var seen = Set.empty[String]
            peer(
              targets(t.id),
              t,
              provenance(t.id),
              inputs,
              { f =>
                // Records which ports sent a start frame, so the step can be checked afterwards
                // against the ports it had to produce.
                val h = header(f); val port = h.path("port").asText
                if h.path("type").asText == "start" then seen += port
                // A frame goes either to its one consumer's queue, under that consumer's port
                // name, or to the terminal queue under its output label. A port that is neither
                // consumed nor selected is dropped.
                edges.find((u, up, _, _) => u == t.id && up == port) match
                  case Some((_, _, down, dp)) => queues((down, dp)).put(rename(f, dp))
                  case None =>
                    plan.outputs
                      .find((_, selected) => selected == (t.id, port))
                      .map(_._1)
                      .foreach(label => terminal.put(rename(f, label, t.id)))
              },
              c,
              record.id,
            )
            require(
              (edges.filter(_._1 == t.id).map(_._2).toSet ++
                plan.outputs.values.filter(_._1 == t.id).map(_._2)).subsetOf(seen),
              "unknown upstream/selected output port",
            )
            completed.add(t.id)
        ),
    )
    // Ends the terminal queue only after every step thread has been joined, so the drain loop
    // below stops once the last output is forwarded.
    val completion = thread(
      c,
      () =>
        threads.foreach(join(_, c))
        terminal.end(),
    )
    // Forwards terminal frames on this thread until next() returns None after terminal.end().
    var next = terminal.next()
    while next.nonEmpty do
      emit(next.get)
      next = terminal.next()
    // Joined at the end so a failure raised in the completion thread still reaches the caller.
    join(completion, c)

  /**
   * Forwards a whole job to one remote node and relays its frames, but not its "complete" frame;
   * exchange sends its own afterwards.
   */
  private def peerJob(
      node: String,
      yaml: String,
      emit: OperatorFrame => Unit,
      c: StreamCancel,
  ): Unit =
    val client = c.add(NodeConnection.open(config, allocator, node))
    val request = Metadata.OperatorRequest.newBuilder.setJobYaml(yaml).build
    // The client and the exchange are registered with c, and they are also closed in finally.
    val exchange = c.add(client.doExchange(FlightDescriptor.command(request.toByteArray)))
    val root = VectorSchemaRoot.create(PluginSchemas.bytes, allocator)
    try
      exchange.getWriter.start(root)
      // A job request has no input stream, so the writer is completed right after it starts.
      exchange.getWriter.completed()
      var complete = false
      while exchange.getReader.next() do
        c.active()
        // Any frame after "complete" is an error, and so is a stream that ends without one.
        require(!complete, "events after completion")
        val f = receive(exchange.getReader.getRoot)
        if header(f).path("type").asText == "complete" then complete = true
        else emit(f)
      require(complete, "worker job stream truncated")
    finally
      root.close()
      exchange.close()
      client.close()

  /**
   * Sends one step to a node as a worker-task request, feeds its inputs, and passes each output
   * frame to emit.
   */
  private def peer(
      node: String,
      t: Task,
      sources: Vector[String],
      inputs: Map[String, FrameSource],
      emit: OperatorFrame => Unit,
      c: StreamCancel,
      parentExecutionId: String,
  ): Unit =
    val client = c.add(NodeConnection.open(config, allocator, node))
    // The request carries exactly the keys that exchange accepts for a worker task, with
    // parent_execution_id linking it to the coordinating record.
    val n = Data
      .mapper
      .createObjectNode()
      .put("id", t.id)
      .put("operator", t.operator)
      .put("parent_execution_id", parentExecutionId)
    t.title.foreach(n.put("title", _))
    t.description.foreach(n.put("description", _))
    n.set("params", Data.mapper.valueToTree(t.params))
    val ports = n.putArray("ports")
    // Ports are listed in sorted order, the same order the feeding thread sends their start
    // frames.
    inputs.keys.toVector.sorted.foreach(ports.add)
    val src = n.putArray("sources")
    sources.foreach(src.add)
    val request = Metadata
      .OperatorRequest
      .newBuilder
      .setTaskYaml(ByteString.copyFromUtf8(YamlDocument.dump(n)))
      .build
    val exchange = c.add(client.doExchange(FlightDescriptor.command(request.toByteArray)))
    val out = exchange.getWriter
    val root = VectorSchemaRoot.create(PluginSchemas.bytes, allocator)
    out.start(root)
    // All frames reuse one root with a single row, cleared and reallocated before each frame.
    def send(f: OperatorFrame): Unit =
      // Waits for Flight back-pressure in 10 ms steps and checks cancellation while waiting.
      while !out.isReady do
        c.active(); Thread.sleep(10)
      c.active()
      root.clear()
      root.allocateNew()
      root.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, OperatorFrames.encode(f))
      root.setRowCount(1)
      out.putNext()

    // The remote side needs one start frame per port before any data, so the first loop sends
    // every start frame. The second loop then drains each port in turn until its end frame.
    val feeding = thread(
      c, () =>
        val ordered = inputs.toVector.sortBy(_._1)
        ordered.foreach { (port, src) =>
          val first = src.next().getOrElse(throw IllegalArgumentException("missing input start"))
          send(rename(first, port))
        }
        ordered.foreach { (port, src) =>
          // This reads the frame after the start frame already sent above.
          var f = src.next()
          while f.nonEmpty do
            send(rename(f.get, port))
            // Stops at the end frame without asking the source for more.
            if header(f.get).path("type").asText == "end" then f = None else f = src.next()
        }
        out.completed(),
    )
    try
      // Output frames are read on this thread while the feeding thread writes input.
      var completed = false
      while exchange.getReader.next() do
        c.active()
        val f = receive(exchange.getReader.getRoot)
        require(!completed, "events after completion")
        if header(f).path("type").asText == "complete" then completed = true else emit(f)
      require(completed, "worker stream truncated")
      // The feeding thread is joined only after the response is complete, so send errors still
      // surface.
      join(feeding, c)
    finally
      root.close()
      exchange.close()
      client.close()
      // The input sources are closed here, including queues and URI sources built by the step
      // thread.
      inputs.values.foreach(_.close())

  /**
   * The per-key PortMetrics is created lazily with computeIfAbsent, so concurrent threads share
   * one instance per direction and port.
   */
  private def metric(direction: String, f: OperatorFrame, metrics: ConcurrentHashMap[String, PortMetrics]): Unit =
    val h = header(f)
    val key = direction + "/" + h.path("port").asText
    metrics.computeIfAbsent(key, _ => PortMetrics(allocator)).observe(f, true)

  /**
   * Every frame sent back to the client goes through here and is counted under "outputs/<port>".
   */
  private def emit(
      f: OperatorFrame,
      writer: FlightProducer.ServerStreamListener,
      root: VectorSchemaRoot,
      cancel: StreamCancel,
      metrics: ConcurrentHashMap[String, PortMetrics],
  ): Unit =
    metric("outputs", f, metrics); FlightFrames.send(writer, root, f, cancel)

  /**
   * Used for job results only: the header is deep-copied, the execution id is added, and the data
   * is kept.
   */
  private def result(
      f: OperatorFrame,
      record: ExecutionHistory#Record,
      writer: FlightProducer.ServerStreamListener,
      root: VectorSchemaRoot,
      cancel: StreamCancel,
      metrics: ConcurrentHashMap[String, PortMetrics],
  ): Unit =
    val h = header(f).deepCopy[ObjectNode].put("execution_id", record.id)
    emit(OperatorFrame(Data.mapper.writeValueAsBytes(h), f.data), writer, root, cancel, metrics)

  /**
   * Closes the cancel handle of every exchange in progress; each exchange then removes its own
   * handle in its finally block.
   */
  override def close(): Unit = active.iterator.asScala.foreach(_.close())
