/*
 * Runs job plans with one thread per step. Per-edge FrameQueues are keyed by the consuming (step,
 * port). A frame a step emits is renamed and put on its consumer's queue. When its (step, port) is
 * a selected output, it goes instead to a terminal queue that the caller's thread drains into
 * emit. execute wraps run in retry attempts recorded on the job record, and each step thread
 * writes its own job_task child record with per-port metrics. TaskExecutor forwards item_source
 * reads as port "result" and hands other operators to the executor plugin named by their resolved
 * manifest.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import java.util.concurrent.ConcurrentHashMap
import org.apache.arrow.memory.BufferAllocator
import scala.jdk.CollectionConverters.*
import xstream.data.Data.mapper
import xstream.execution.*
import xstream.execution.StreamProtocol.{frame, header, rename}
import xstream.operator.ResolvedOperator
import xstream.operator.inference.{OperatorInference, OperatorLibrary}

/**
 * Runs job plans: each step on its own thread, item_source steps reading through the node's
 * source, frames routed to the consuming step or, for selected outputs, to the caller under their
 * label. Each step writes a `job_task` history record under the job's record.
 */
final class JobEngine(
    env: EngineEnvironment,
    allocator: BufferAllocator,
    source: Option[(InputBinding, StreamCancel) => FrameSource] = None,
    executorOverride: Option[TaskExecutor] = None
) extends AutoCloseable:
  val executor: TaskExecutor = executorOverride.getOrElse(TaskExecutor(env, allocator))
  private val read = source.getOrElse((b: InputBinding, c: StreamCancel) => env.openItem(allocator, b, c))

  /**
   * Runs the plan once, then again up to policy.maxRetries times after a failure that is not a
   * cancellation or timeout. Each further attempt is announced by a `retry` frame, after which the
   * client discards the outputs of the failed attempt.
   */
  def execute(plan: JobPlan, policy: ExecutionPolicy, record: ExecutionHistory#Record, emit: OperatorFrame => Unit, cancel: StreamCancel): Unit =
    // Maps (producer step, producer port) to (consumer step, consumer port), one entry per input
    // bound to another step; an input "in: a:result" on step b gives (a,result) -> (b,in).
    val edges = plan.steps.flatMap(t => t.inputs.toVector.flatMap((port, b) => b.task.map(up => (up, b.port) -> (t.id, port)))).toVector
    // Turning edges into a Map keeps one consumer per producer key, so a port feeding two
    // consumers is rejected here instead of being silently dropped.
    require(edges.map(_._1).distinct.size == edges.size, "fan-out requires an explicit duplicating operator; one consumer per output port")
    require(plan.outputs.nonEmpty, "job selects no outputs")
    val attempts = mapper.createArrayNode()
    // attempt counts from 1, so with maxRetries 2 a failing plan runs three times: at attempt 3
    // the check 3 > 2 rethrows.
    var attempt = 0
    var done = false
    while !done do
      attempt += 1
      val started = System.currentTimeMillis()
      try
        // The retry frame carries an empty port and the new attempt number.
        if attempt > 1 then emit(OperatorFrame(mapper.writeValueAsBytes(mapper.createObjectNode().put("type", "retry").put("port", "").put("attempt", attempt))))
        run(plan, edges.toMap, record, emit, cancel, attempt)
        attempts.addObject().put("attempt", attempt).put("state", "succeeded").put("started_at_ms", started).put("finished_at_ms", System.currentTimeMillis())
        done = true
      catch case e: Exception =>
        // Timeout and cancellation are judged on cancel.cause(e), and either one rethrows at once
        // whatever retries remain.
        val cause = cancel.cause(e)
        attempts.addObject().put("attempt", attempt).put("state", "failed").put("started_at_ms", started).put("finished_at_ms", System.currentTimeMillis())
        if attempt > policy.maxRetries || cause.isInstanceOf[java.util.concurrent.TimeoutException] ||
          cause.isInstanceOf[java.util.concurrent.CancellationException] then throw e
      finally record.update("running", mapper.createObjectNode().set("attempts", attempts))

  private def run(plan: JobPlan, edges: Map[(String, String), (String, String)], record: ExecutionHistory#Record,
                  emit: OperatorFrame => Unit, outer: StreamCancel, attempt: Int): Unit =
    // Each attempt gets its own StreamCancel, added to the outer one, whose check runs
    // outer.active() first; it is closed in the finally so a retry starts with fresh queues.
    val c = StreamCancel(() => { outer.active(); false })
    outer.add(c)
    try
      // One queue per consumer (step, port), the values of the edge map.
      val queues = edges.values.map(_ -> FrameQueue(c)).toMap
      val terminal = FrameQueue(c)
      val threads = plan.steps.map { t =>
        StreamProtocol.thread(c):
          val child = env.executionHistory.begin("job_task", mapper.createObjectNode().put("parent_record_id", record.id)
            .put("task_id", t.id).put("title", t.title.getOrElse(t.id)).put("operator", t.operator).put("attempt", attempt),
            initialState = "running")
          val metrics = ConcurrentHashMap[String, PortMetrics]()
          def observe(direction: String, f: OperatorFrame) =
            metrics.computeIfAbsent(direction + "/" + header(f).path("port").asText, _ => PortMetrics(allocator)).observe(f, false)
          // Set to "succeeded" only after the operator returns, so any exception leaves the
          // job_task record failed.
          var state = "failed"
          try
            val out: OperatorFrame => Unit = f =>
              observe("outputs", f)
              val port = header(f).path("port").asText
              edges.get((t.id, port)) match
                case Some(down) => queues(down).put(rename(f, down._2))
                // A port with neither a downstream edge nor a selected output has its frames
                // dropped.
                case None => plan.outputs.find(_._2 == (t.id, port)).foreach((label, _) => terminal.put(rename(f, label, t.id)))
            // item_source steps read through the injected source, or env.openItem when none was
            // given, and ignore inputs.
            if t.operator == Jobs.ItemSource then TaskExecutor.forward(read(Jobs.readBinding(t).get, c), out)
            else
              val inputs = t.inputs.map { (port, b) =>
                port -> (b.uri match
                  case Some(_) => read(b, c)
                  case None => queues((t.id, port)))
              }
              // Wraps each input so frames are counted under the consumer's port name; the metric
              // sees the renamed frame, while the operator gets the frame unchanged.
              val observed = inputs.map((port, s) => port -> (new FrameSource:
                def next() = s.next().map { f => observe("inputs", rename(f, port)); f }
                override def close() = s.close()))
              // Inputs, including upstream queues, are closed whether the executor returns or
              // throws.
              try executor.execute(t, observed, out, c) finally inputs.values.foreach(_.close())
            state = "succeeded"
          finally
            val ports = mapper.createObjectNode()
            metrics.asScala.foreach((k, v) => ports.set(k, v.snapshot))
            child.update(state, mapper.createObjectNode().set("ports", ports))
      }
      // Waits for every step thread in 50 ms slices, running c.active() between them so
      // cancellation is noticed, then ends the terminal queue so the drain loop below stops.
      val completion = StreamProtocol.thread(c):
        threads.foreach(t => while t.isAlive do { c.active(); t.join(50) })
        terminal.end()
      // Output frames reach emit only here, on the calling thread.
      var next = terminal.next()
      while next.nonEmpty do
        emit(next.get)
        next = terminal.next()
      while completion.isAlive do { c.active(); completion.join(50) }
      // A last check so a cancellation raised while the threads finished still surfaces as a
      // failure of this attempt.
      c.active()
    finally c.close()

  def close(): Unit = ()

/** Runs one step: item_source reads through the node, other operators through their executor plugin. */
class TaskExecutor(env: EngineEnvironment, allocator: BufferAllocator):
  /** Resolves the step's operator manifest and image. */
  def prepare(task: Task, cancel: StreamCancel): ResolvedOperator =
    cancel.active()
    OperatorInference.withDocker(OperatorLibrary.resolve(env, task.operator, _))

  def execute(
      task: Task,
      inputs: Map[String, FrameSource],
      emit: OperatorFrame => Unit,
      cancel: StreamCancel,
      operator: Option[ResolvedOperator] = None,
      events: Option[JsonNode => Unit] = None,
      runtimeDescriptor: Option[JsonNode => Any] = None,
      resources: ExecutionResources = ExecutionResources.none,
      sinkTransactions: Option[SinkTransactions] = None,
      jobId: String = "",
      executionId: String = ""
  ): Unit =
    if task.operator == Jobs.ItemSource then TaskExecutor.forward(env.openItem(allocator, Jobs.readBinding(task).get, cancel), emit)
    else
      // A caller may pass an already resolved operator and skip prepare.
      val op = operator.getOrElse(prepare(task, cancel))
      runtimeDescriptor.foreach(_(OperatorLibrary.runtimeDescriptor(op)))
      // The executor plugin is chosen by the id in the resolved operator, not by the task.
      val plugin = env.plugins.byId(classOf[OperatorExecutor], op.executor)
      plugin.execute(op, task, inputs, emit, cancel, events.getOrElse(_ => ()))

object TaskExecutor:
  /** Emits every frame of an item read as output port "result", then closes the read. */
  private[engine] def forward(src: FrameSource, emit: OperatorFrame => Unit): Unit =
    try
      var f = src.next()
      while f.nonEmpty do { emit(rename(f.get, "result")); f = src.next() }
    finally src.close()

/** Checks that the operators of a plan come from the configured repositories. */
object RepositoryEndpoints:
  /**
   * Runs the check before each step, so a cancelled validation stops partway. item_source only
   * passes the source check; every other step must have a manifest in the operator library.
   */
  def validate(env: EngineEnvironment, plan: JobPlan, check: () => Unit): Unit =
    plan.steps.foreach { t =>
      check()
      if t.operator == Jobs.ItemSource then source(env, t.operator)
      else OperatorLibrary.manifest(env, t.operator)
    }

  /** Only the built-in item_source reads items. */
  def source(env: EngineEnvironment, operator: String): Unit =
    require(operator == Jobs.ItemSource, "not a source operator")
