/*
 * Builds failure records for executions that name the failure's class and phase but never carry
 * the exception's message, and filters such records down to a fixed set of public fields.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.concurrent.{CancellationException, TimeoutException}
import xstream.data.Data.mapper

/** Failure summaries for execution records: the class of failure, never its raw message. */
object ExecutionFailure:
  private val publicFields = Set("phase", "kind", "request_id", "execution_id", "step_id", "operator", "message")

  def summary(t: Throwable, phase: String, requestId: String, executionId: String): ObjectNode =
    // Only these three exception types are told apart, subclasses included; anything else becomes
    // `error`.
    val kind = t match
      case _: TimeoutException => "timeout"
      case _: CancellationException => "cancelled"
      case _: IllegalArgumentException => "invalid_request"
      case _ => "error"
    mapper.createObjectNode().put("phase", phase).put("kind", kind).put("request_id", requestId)
      .put("execution_id", executionId).put("message", s"$phase failed; request_id=$requestId")
      .put("exception", t.getClass.getName)

  /** The fields a scheduler may see. */
  def publicCopy(f: JsonNode): JsonNode =
    val n = mapper.createObjectNode()
    // A null or non-object record yields an empty object, and `exception` is not a public field,
    // so the class name never reaches the copy.
    if f != null && f.isObject then
      f.fieldNames.forEachRemaining(k => if publicFields(k) then n.set[JsonNode](k, f.get(k)))
    n
