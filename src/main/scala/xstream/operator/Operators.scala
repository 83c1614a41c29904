package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import xstream.engine.{EngineEnvironment, InputBinding, JobPlan, Task}

/**
 * An installed operator: its reference, manifest, the executor that runs it and the image id its
 * environment names.
 */
final case class ResolvedOperator(reference: String, manifest: JsonNode, executor: String, image: String):
  def config: JsonNode = manifest.path("execution").path("config")

/** What an operator declares it can be used as. */
enum StreamEndpoint:
  case ClientReceive

/** Several steps run as one shared process: one synthetic task over their external inputs. */
final case class PreparedOperatorGroup(
    task: Task,
    inputs: Map[String, InputBinding],
    outputs: Map[String, (String, String)],
    operator: ResolvedOperator
)

object OperatorGroups:
  private val Issue = "Union worker"
  def resolveDeclared(plan: JobPlan, contracts: Map[String, ResolvedOperator]): Either[String, Map[String, ResolvedOperator]] =
    throw UnsupportedOperationException(Issue)
  def prepareResolved(env: EngineEnvironment, plan: JobPlan, resolved: Either[String, Map[String, ResolvedOperator]]): Either[String, PreparedOperatorGroup] =
    throw UnsupportedOperationException(Issue)
