// Stand-in for the container runtime that runs operator images, which is not on this machine: the
// executor "local-process" runs the manifest's execution.config.command as a local process, with
// the data bytes of every input (ports in name order) on stdin and its stdout as output port
// "result" (view bytes, format execution.config.format). Params reach it as OPERATOR_PARAMS JSON.
package stubs

import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters.*
import xstream.data.Data.mapper
import xstream.engine.Task
import xstream.execution.*
import xstream.operator.ResolvedOperator

final class LocalProcessExecutor extends OperatorExecutor:
  def id = "local-process"

  private def command(op: ResolvedOperator): Vector[String] =
    val c = op.config.path("command")
    require(c.isArray && c.size > 0, "local-process operators need execution.config.command")
    c.elements.asScala.map(_.asText).toVector

  private def format(op: ResolvedOperator) = op.config.path("format").asText("bin")

  def execute(op: ResolvedOperator, task: Task, inputs: Map[String, FrameSource], emit: OperatorFrame => Unit,
              cancel: StreamCancel, events: JsonNode => Unit): Unit =
    val builder = ProcessBuilder(command(op).asJava).redirectError(ProcessBuilder.Redirect.DISCARD)
    builder.environment.put("OPERATOR_PARAMS", mapper.writeValueAsString(task.params))
    val process = builder.start()
    def event(state: String) =
      events(mapper.createObjectNode().put("type", "task_state").put("task", task.id).put("state", state).put("runtime_pid", process.pid))
    event("running")
    try
      val feeding = StreamProtocol.thread(cancel):
        val stdin = process.getOutputStream
        try
          inputs.toVector.sortBy(_._1).foreach { (_, source) =>
            // Each input is read up to its end frame.
            var f = source.next()
            while f.nonEmpty do
              val kind = StreamProtocol.header(f.get).path("type").asText
              if kind == "data" then stdin.write(f.get.data)
              f = if kind == "end" then None else source.next()
          }
        finally stdin.close()
      emit(StreamProtocol.rename(StreamProtocol.start("", "bytes", format(op), None), "result"))
      val stdout = process.getInputStream
      var chunk = stdout.readNBytes(1 << 16)
      while chunk.nonEmpty do
        cancel.active()
        emit(StreamProtocol.rename(StreamProtocol.frame("data", payload = chunk), "result"))
        chunk = stdout.readNBytes(1 << 16)
      while feeding.isAlive do { cancel.active(); feeding.join(50) }
      cancel.active()
      val code = process.waitFor()
      require(code == 0, s"operator ${op.reference} exited with $code")
      emit(StreamProtocol.rename(StreamProtocol.frame("end"), "result"))
      event("succeeded")
    finally process.destroyForcibly()

  def infer(op: ResolvedOperator, request: InferenceRequest, cancel: StreamCancel): InferenceResult =
    command(op)
    InferenceResult(Map("result" -> StreamDescriptor(Set("bytes"), Set(format(op)), None, "known")))
