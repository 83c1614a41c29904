// Stand-in for the container runtime that runs operator images, which is not on this machine: the
// executor "local-process" runs the manifest's execution.config.command as a local process, with
// the data bytes of every input (ports in name order) on stdin and its stdout as output port
// "result" (view bytes, format execution.config.format). Params reach it as OPERATOR_PARAMS JSON.
// A fused group (a task with param fused_steps, see PreparedOperatorGroup) runs as one shell
// pipeline process: the members must form a chain, each reading the result of the one before, and
// the last member's result must be the group's only output.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters.*
import xstream.data.Data.mapper
import xstream.engine.Task
import xstream.execution.*
import xstream.operator.ResolvedOperator

final class LocalProcessExecutor extends OperatorExecutor:
  def id = "local-process"

  private def command(config: JsonNode): Vector[String] =
    val c = config.path("command")
    require(c.isArray && c.size > 0, "local-process operators need execution.config.command")
    c.elements.asScala.map(_.asText).toVector

  private def format(config: JsonNode) = config.path("format").asText("bin")

  def execute(op: ResolvedOperator, task: Task, inputs: Map[String, FrameSource], emit: OperatorFrame => Unit,
              cancel: StreamCancel, events: JsonNode => Unit): Unit =
    if !task.params.containsKey("fused_steps") then
      run(command(op.config), Some(mapper.writeValueAsString(task.params)), Vector(task.id), "result", format(op.config), inputs, emit, cancel, events)
    else
      val params = mapper.valueToTree[JsonNode](task.params)
      val steps = params.path("fused_steps").elements.asScala.toVector
      val outputs = params.path("fused_outputs").fields.asScala.toVector
      def reads(s: JsonNode, up: JsonNode) = s.path("inputs").elements.asScala.toVector.map(b => (b.path("task").asText, b.path("port").asText)) == Vector((up.path("id").asText, "result"))
      val first = steps.filter(_.path("inputs").elements.asScala.forall(_.has("group_input")))
      require(first.size == 1, "a local-process group must be a chain")
      val chain = Iterator.iterate(Option(first.head))(s => s.flatMap(up => steps.find(reads(_, up)))).takeWhile(_.nonEmpty).flatten.toVector
      require(chain.size == steps.size && outputs.size == 1 && outputs.head.getValue.path("task").asText == chain.last.path("id").asText &&
        outputs.head.getValue.path("port").asText == "result", "a local-process group must be a chain with the last result as its output")
      def quote(s: String) = "'" + s.replace("'", "'\\''") + "'"
      val line = chain.map(s => s"OPERATOR_PARAMS=${quote(mapper.writeValueAsString(s.path("params")))} " +
        command(s.path("config")).map(quote).mkString(" ")).mkString(" | ")
      run(Vector("sh", "-c", line), None, chain.map(_.path("id").asText), outputs.head.getKey, format(chain.last.path("config")), inputs, emit, cancel, events)

  private def run(command: Vector[String], params: Option[String], tasks: Vector[String], port: String, format: String,
                  inputs: Map[String, FrameSource], emit: OperatorFrame => Unit, cancel: StreamCancel, events: JsonNode => Unit): Unit =
    val builder = ProcessBuilder(command.asJava).redirectError(ProcessBuilder.Redirect.DISCARD)
    params.foreach(builder.environment.put("OPERATOR_PARAMS", _))
    val process = builder.start()
    cancel.add(new AutoCloseable { def close(): Unit = { process.descendants.forEach(_.destroyForcibly()); process.destroyForcibly() } })
    def event(state: String) = tasks.foreach(t =>
      events(mapper.createObjectNode().put("type", "task_state").put("task", t).put("state", state).put("runtime_pid", process.pid)))
    event("running")
    try
      val feeding = StreamProtocol.thread(cancel):
        val stdin = process.getOutputStream
        try
          inputs.toVector.sortBy(_._1).foreach { (_, source) =>
            var f = source.next()
            while f.nonEmpty do
              // Each input is read up to its end frame.
              val kind = StreamProtocol.header(f.get).path("type").asText
              if kind == "data" then stdin.write(f.get.data)
              f = if kind == "end" then None else source.next()
          }
        finally stdin.close()
      emit(StreamProtocol.rename(StreamProtocol.start("", "bytes", format, None), port))
      val stdout = process.getInputStream
      var chunk = stdout.readNBytes(1 << 16)
      while chunk.nonEmpty do
        cancel.active()
        emit(StreamProtocol.rename(StreamProtocol.frame("data", payload = chunk), port))
        chunk = stdout.readNBytes(1 << 16)
      while feeding.isAlive do { cancel.active(); feeding.join(50) }
      cancel.active()
      val code = process.waitFor()
      require(code == 0, s"operator ${tasks.mkString(",")} exited with $code")
      emit(StreamProtocol.rename(StreamProtocol.frame("end"), port))
      event("succeeded")
    finally process.destroyForcibly()

  def infer(op: ResolvedOperator, request: InferenceRequest, cancel: StreamCancel): InferenceResult =
    command(op.config)
    InferenceResult(Map("result" -> StreamDescriptor(Set("bytes"), Set(format(op.config)), None, "known")))
