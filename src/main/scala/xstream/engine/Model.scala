package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.Path
import org.apache.arrow.memory.BufferAllocator
import xstream.data.{PluginEnvironment, Scan}
import xstream.execution.{CheckpointStore, FrameSource, StreamCancel}
import xstream.operator.inference.InferenceWorkerPool

/** What the engine needs from the node configuration (dacp.Config implements it). */
trait EngineEnvironment:
  def plugins: PluginEnvironment
  def taskInputPrefixes: Seq[String]
  def remoteOperatorLibraryUrls: Seq[String]
  def operatorCache: Path
  def operatorMaxBytes: Long
  def operatorFusion: String
  def allowLocalOperatorManifests: Boolean
  def localOperatorLibrary: Path
  def inferenceScope: String
  def inferenceWorkerPool: InferenceWorkerPool
  def checkpointStore: Option[CheckpointStore]
  def executionResourceLimits: ExecutionResourceLimits
  def executionHistory: ExecutionHistory
  def openItem(allocator: BufferAllocator, binding: InputBinding, cancel: StreamCancel): FrameSource

/**
 * One input of a step: an item (`uri`, with view, scan or selection) or the output `port` of
 * another step (`task`).
 */
final case class InputBinding(
    uri: Option[String] = None,
    view: String = "auto",
    scan: Option[Scan] = None,
    selection: Option[JsonNode] = None,
    task: Option[String] = None,
    port: String = "result"
)

/** One step of a job. `operator` is a `name@version` reference. */
final case class Task(
    id: String,
    inputs: Map[String, InputBinding],
    operator: String,
    params: java.util.Map[String, ?],
    description: Option[String] = None,
    title: Option[String] = None,
    declaredOutputPorts: Vector[String] = Vector.empty,
    operatorProxyPath: Vector[String] = Vector.empty,
    node: Option[String] = None,
    inlineOperator: Option[JsonNode] = None,
    localOperator: Option[String] = None
)

/** Steps in producer-before-consumer order and the selected outputs, label -> (step, port). */
final case class JobPlan(steps: Vector[Task], outputs: Map[String, (String, String)], name: String = "job")
