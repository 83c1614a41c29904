package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import xstream.data.Data
import xstream.engine.{EngineEnvironment, FusionPolicy, InputBinding, JobPlan, Task}

/**
 * An installed operator: its reference, manifest, the executor that runs it and the image id its
 * environment names.
 */
final case class ResolvedOperator(reference: String, manifest: JsonNode, executor: String, image: String):
  def config: JsonNode = manifest.path("execution").path("config")

/** What an operator declares it can be used as. */
enum StreamEndpoint:
  case ClientReceive

/**
 * Several steps run as one shared process: one synthetic task over their external inputs.
 * `inputs`: group input port -> the member's external binding; `outputs`: group output port ->
 * (member step, selected output label). The task's `fused_steps` param lists the members in plan
 * order, each with id, operator, params, its execution config and inputs, an input being
 * `{"group_input": port}` or `{"task": step, "port": port}`, and `fused_outputs` maps each group
 * output port to its `{task, port}`.
 */
final case class PreparedOperatorGroup(
    task: Task,
    inputs: Map[String, InputBinding],
    outputs: Map[String, (String, String)],
    operator: ResolvedOperator
)

object OperatorGroups:
  private def key(op: ResolvedOperator) =
    (op.image, op.executor, op.manifest.path("environment").path("fingerprint").asText, op.config)

  /** The prepared operators of the plan's steps when they share one runtime (image, executor, fingerprint, config). */
  def resolveDeclared(plan: JobPlan, contracts: Map[String, ResolvedOperator]): Either[String, Map[String, ResolvedOperator]] =
    val ops = plan.steps.map(t => contracts.get(t.id))
    if ops.exists(_.isEmpty) then Left("operator_not_prepared")
    else if ops.flatten.map(key).distinct.size != 1 then Left("runtime_mismatch")
    else Right(plan.steps.map(_.id).zip(ops.flatten).toMap)

  /** One synthetic task over the plan when the fusion policy fuses it; else the policy's reason. */
  def prepareResolved(env: EngineEnvironment, plan: JobPlan, resolved: Either[String, Map[String, ResolvedOperator]]): Either[String, PreparedOperatorGroup] =
    val decision = FusionPolicy.decide(env.operatorFusion, plan)
    if !decision.fused then Left(decision.reason)
    else resolved.map { ops =>
      val params = Data.mapper.createObjectNode()
      val members = params.putArray("fused_steps")
      val inputs = plan.steps.flatMap { t =>
        val m = members.addObject().put("id", t.id).put("operator", t.operator)
        m.set[JsonNode]("params", Data.mapper.valueToTree[JsonNode](t.params))
        m.set[JsonNode]("config", ops(t.id).config)
        val in = m.putObject("inputs")
        t.inputs.toVector.sortBy(_._1).flatMap { (port, b) =>
          b.task match
            case Some(up) => in.putObject(port).put("task", up).put("port", b.port); None
            case None => in.putObject(port).put("group_input", s"${t.id}/$port"); Some(s"${t.id}/$port" -> b)
        }
      }.toMap
      val routed = params.putObject("fused_outputs")
      plan.outputs.foreach((label, o) => routed.putObject(label).put("task", o._1).put("port", o._2))
      val first = ops(plan.steps.head.id)
      val operator = first.copy(reference = plan.steps.map(_.operator).distinct.mkString(","))
      PreparedOperatorGroup(
        Task("shared", inputs, operator.reference, Data.mapper.convertValue(params, classOf[java.util.LinkedHashMap[String, Object]])),
        inputs, plan.outputs.map((label, o) => label -> (o._1, label)), operator)
    }
