/*
 * Parses and checks the JSON settings that shape an execution. These are a job's retry and timeout
 * policy, the requested resources, the node's limits on them, and the fusion mode deciding whether
 * operator steps share one process. Each parser passes its allowed keys to Json.fields and
 * enforces value rules with require, which throws IllegalArgumentException.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import xstream.data.Data.mapper

/** A job's execution policy: an optional timeout and a number of automatic retries. */
final case class ExecutionPolicy(timeoutSeconds: Option[Long], maxRetries: Int, submitted: JsonNode, effective: JsonNode)

object ExecutionPolicy:
  /** Keys: timeout_seconds (1..86400), max_retries (0..10). */
  def parse(raw: JsonNode, plan: JobPlan): ExecutionPolicy =
    require(raw.isObject, "execution policy must be a mapping")
    dacp.union.Json.fields(raw, Set.empty, Set("timeout_seconds", "max_retries"))
    // No timeout key means no timeout, and a missing max_retries means 0, that is a single
    // attempt.
    val timeout = Option.when(raw.has("timeout_seconds"))(dacp.union.Json.number(raw, "timeout_seconds", 1, 86400))
    val retries = if raw.has("max_retries") then dacp.union.Json.number(raw, "max_retries", 0, 10).toInt else 0
    // effective always states max_retries and adds timeout_seconds only when set; submitted keeps
    // a deep copy of the raw input.
    val effective = mapper.createObjectNode().put("max_retries", retries)
    timeout.foreach(effective.put("timeout_seconds", _))
    ExecutionPolicy(timeout, retries, raw.deepCopy[JsonNode](), effective)

/** Requested resources of an execution: cpus and memory_bytes, both optional. */
final case class ExecutionResources(cpus: Option[Double], memoryBytes: Option[Long]):
  def json: JsonNode =
    val n = mapper.createObjectNode()
    cpus.foreach(n.put("cpus", _)); memoryBytes.foreach(n.put("memory_bytes", _))
    n

object ExecutionResources:
  val none = ExecutionResources(None, None)
  def parse(n: JsonNode): ExecutionResources =
    dacp.union.Json.fields(n, Set.empty, Set("cpus", "memory_bytes"))
    // Fractional cpus such as 0.5 are allowed; memory_bytes must fit a long and be above zero.
    val cpus = Option(n.get("cpus")).map { v => require(v.isNumber && v.asDouble > 0, "cpus must be positive"); v.asDouble }
    val memory = Option(n.get("memory_bytes")).map { v => require(v.canConvertToLong && v.asLong > 0, "memory_bytes must be positive"); v.asLong }
    ExecutionResources(cpus, memory)

/** Server limits on requested resources (execution_resources: max_cpus, max_memory_bytes). */
final case class ExecutionResourceLimits(maxCpus: Option[Double] = None, maxMemoryBytes: Option[Long] = None):
  def validate(r: ExecutionResources): Unit =
    // A missing request or a missing limit always passes; cpus 4 against max_cpus 2 fails.
    require(r.cpus.forall(c => maxCpus.forall(c <= _)), "requested cpus exceed the node limit")
    require(r.memoryBytes.forall(m => maxMemoryBytes.forall(m <= _)), "requested memory exceeds the node limit")

object ExecutionResourceLimits:
  def parse(n: JsonNode): ExecutionResourceLimits =
    require(n.isObject, "execution_resources must be a mapping")
    dacp.union.Json.fields(n, Set.empty, Set("max_cpus", "max_memory_bytes"))
    val cpus = Option(n.get("max_cpus")).map { v => require(v.isNumber && v.asDouble > 0, "max_cpus must be positive"); v.asDouble }
    val memory = Option(n.get("max_memory_bytes")).map { v => require(v.canConvertToLong && v.asLong > 0, "max_memory_bytes must be positive"); v.asLong }
    ExecutionResourceLimits(cpus, memory)

/** How a group of steps is placed: one shared process, or one process per step. */
final case class FusionDecision(fused: Boolean, reason: String):
  def json: JsonNode = mapper.createObjectNode().put("fused", fused).put("reason", reason)

object FusionPolicy:
  val modes: Set[String] = Set("isolated", "fused", "auto")

  /**
   * An absent setting means "auto".
   */
  def parse(value: Option[JsonNode]): String = value match
    case None => "auto"
    case Some(v) =>
      require(v.isTextual && modes(v.asText), "operator_fusion must be isolated, fused or auto")
      v.asText

  /** isolated never fuses; fused and auto fuse a plan of two or more operator steps. */
  def decide(mode: String, plan: JobPlan): FusionDecision =
    // item_source steps are not counted, so an item_source plus one operator is "single_step" and
    // unfused even in fused mode.
    val operators = plan.steps.count(_.operator != Jobs.ItemSource)
    if mode == "isolated" then FusionDecision(false, "isolated_by_policy")
    else if operators < 2 then FusionDecision(false, "single_step")
    else FusionDecision(true, if mode == "fused" then "fused_by_policy" else "fusible_steps")
