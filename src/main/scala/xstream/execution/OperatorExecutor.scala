package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import xstream.data.PluginService
import xstream.engine.Task
import xstream.operator.ResolvedOperator

/**
 * Runs resolved operators; the manifest's `execution.executor` names the plugin by `id`. The
 * executor reads every input to its end frame and emits the operator's output frames (start,
 * data…, end per output port).
 */
trait OperatorExecutor extends PluginService:
  def execute(operator: ResolvedOperator, task: Task, inputs: Map[String, FrameSource], emit: OperatorFrame => Unit,
              cancel: StreamCancel, events: JsonNode => Unit): Unit

  /** Output descriptors of the operator for the given inputs and params. */
  def infer(operator: ResolvedOperator, request: InferenceRequest, cancel: StreamCancel): InferenceResult
