package xstream.operator.inference

import com.github.dockerjava.api.DockerClient
import com.fasterxml.jackson.databind.JsonNode
import xstream.data.*
import xstream.engine.{EngineEnvironment, Task}
import xstream.execution.*
import xstream.operator.{ResolvedOperator, StreamEndpoint}


/** A step of an inference graph: its id, inputs port -> (upstream step, port), and the task. */
final case class InferenceNode(id: String, inputs: Map[String, (String, String)], task: Task)

/** Infers a plan step by step, producers first, each step seeing its upstream output descriptors. */
object InferenceGraph:
  /** {"steps": {id: {"outputs": {port: descriptor}}}, "outputs": {label: descriptor}} */
  def propagate(nodes: Vector[InferenceNode], outputs: Map[String, (String, String)],
                infer: (Task, Map[String, StreamDescriptor]) => InferenceResult): JsonNode =
    val results = scala.collection.mutable.LinkedHashMap.empty[String, InferenceResult]
    def output(step: String, port: String) =
      results.get(step).flatMap(_.outputs.get(port)).getOrElse(throw IllegalArgumentException(s"unknown upstream output: $step:$port"))
    nodes.foreach(n => results(n.id) = infer(n.task, n.inputs.map((port, up) => port -> output(up._1, up._2))))
    val json = Data.mapper.createObjectNode()
    val steps = json.putObject("steps")
    results.foreach((id, r) => steps.set(id, StructureInference.json(r)))
    val selected = json.putObject("outputs")
    outputs.toVector.sortBy(_._1).foreach((label, up) => selected.set(label, StructureInference.json(output(up._1, up._2))))
    json

object DataViewInference:
  /** The descriptor of an opened plugin view: its view name, the item format and the view's schema. */
  def inspect(codec: DataViewSupport, typed: ArrowDataStream[org.apache.arrow.vector.VectorSchemaRoot], selection: Any, format: String,
              reference: Option[String], check: () => Unit): StreamDescriptor =
    try
      check()
      val schema = typed.descriptor.schema
      StreamDescriptor(Set(codec.id), Set(format), schema, if schema.nonEmpty then "known" else "unknown")
    finally typed.close()

object OperatorInference:
  /** Opens a Docker client from DOCKER_HOST (or the default socket), applies f and closes it. */
  def withDocker[T](f: DockerClient => T): T =
    val config = com.github.dockerjava.core.DefaultDockerClientConfig.createDefaultConfigBuilder().build()
    val http = com.github.dockerjava.zerodep.ZerodepDockerHttpClient.Builder().dockerHost(config.getDockerHost).build()
    val docker = com.github.dockerjava.core.DockerClientImpl.getInstance(config, http)
    try f(docker) finally docker.close()

  /** Asks the operator's executor, holding an inference worker of the caller's scope. */
  def run(env: EngineEnvironment, op: ResolvedOperator, request: InferenceRequest, cancel: StreamCancel): InferenceResult =
    env.inferenceWorkerPool.run(env.inferenceScope, {
      cancel.active()
      env.plugins.byId(classOf[OperatorExecutor], op.executor).infer(op, request, cancel)
    })

/**
 * Operator manifests from remote_operator_library_urls: `GET <url>/<name>/<version>.json`, cached
 * at `<operator_cache>/manifests/<sha256(url)>/<name>/<version>.json`, the layout
 * PlanningMetadata reads. Libraries are tried in order; a manifest over 64 KiB counts as absent.
 */
object OperatorLibrary:
  val MaxManifest = 65536
  private val http = java.net.http.HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(10)).build()

  private def parts(reference: String): (String, String) =
    val p = reference.split("@", -1)
    require(p.length == 2 && p.forall(_.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*")), "operator must be a name@version reference")
    (p(0), p(1))

  private def hash(s: String) =
    java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)).map(b => f"${b & 255}%02x").mkString

  /** The manifest of a reference, from the cache or fetched into it. */
  def manifest(env: EngineEnvironment, reference: String): JsonNode =
    val (name, version) = parts(reference)
    val found = env.remoteOperatorLibraryUrls.iterator.flatMap { base =>
      val cached = env.operatorCache.resolve("manifests").resolve(hash(base)).resolve(name).resolve(s"$version.json")
      if java.nio.file.Files.isRegularFile(cached) then Option.when(java.nio.file.Files.size(cached) <= MaxManifest)(cached)
      else
        val request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(s"${base.stripSuffix("/")}/$name/$version.json"))
          .timeout(java.time.Duration.ofSeconds(30)).GET().build()
        val response = http.send(request, java.net.http.HttpResponse.BodyHandlers.ofByteArray())
        if response.statusCode == 200 && response.body.length <= MaxManifest then
          java.nio.file.Files.createDirectories(cached.getParent)
          val tmp = cached.resolveSibling(s".$version.${java.util.UUID.randomUUID()}.tmp")
          java.nio.file.Files.write(tmp, response.body)
          java.nio.file.Files.move(tmp, cached, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
          Some(cached)
        else None
    }.nextOption().getOrElse(throw IllegalArgumentException(s"unknown operator: $reference"))
    val m = Data.mapper.readTree(found.toFile)
    require(m.path("name").asText == name && m.path("version").asText == version, "operator identity mismatch")
    require(m.path("execution").path("executor").isTextual, "operator manifest requires execution.executor")
    m

  /** The manifest plus the image id Docker reports for its environment image. */
  def resolve(env: EngineEnvironment, reference: String, docker: DockerClient): ResolvedOperator =
    val m = manifest(env, reference)
    val declared = m.path("environment").path("image").asText(m.path("runtime").path("image").asText)
    require(declared.nonEmpty, "operator manifest requires environment.image")
    val image = try docker.inspectImageCmd(declared).exec() catch
      case e: Exception => throw IllegalArgumentException(s"operator image unavailable: $declared", e)
    require(image.getSize == null || image.getSize <= env.operatorMaxBytes, "operator image exceeds operator_max_bytes")
    ResolvedOperator(reference, m, m.path("execution").path("executor").asText, Option(image.getId).getOrElse(declared))

  /** Only the built-in client_sink provides the client receive endpoint. */
  def requireStreamEndpoint(env: EngineEnvironment, reference: String, endpoint: StreamEndpoint): Unit =
    require(reference == xstream.engine.Jobs.ClientSink && endpoint == StreamEndpoint.ClientReceive, s"operator lacks endpoint $endpoint: $reference")

  def runtimeDescriptor(op: ResolvedOperator): JsonNode =
    Data.mapper.createObjectNode().put("runtime_image", op.image).put("runtime_executor", op.executor).put("runtime_operator", op.reference)

/** inference_workers: at most `workers` inferences at once per scope. */
final case class InferenceWorkerSettings(workers: Int = 2, perScope: Int = 1):
  require(workers > 0 && perScope > 0 && perScope <= workers, "inference_workers must be positive")

object InferenceWorkerSettings:
  def read(raw: Option[Any]): InferenceWorkerSettings = raw match
    case None => InferenceWorkerSettings()
    case Some(m: java.util.Map[?, ?]) =>
      val keys = m.keySet.toArray.map(_.toString).toSet
      require(keys.subsetOf(Set("workers", "per_scope")), "unknown inference_workers setting")
      def n(k: String, d: Int) = Option(m.get(k)).map(v => v.toString.toIntOption.getOrElse(throw IllegalArgumentException(s"inference_workers.$k must be an integer"))).getOrElse(d)
      InferenceWorkerSettings(n("workers", 2), n("per_scope", 1))
    case Some(_) => throw IllegalArgumentException("inference_workers must be a mapping")

/** Bounded inference workers shared by the node, with a bound per caller scope. */
final class InferenceWorkerPool(settings: InferenceWorkerSettings) extends AutoCloseable:
  private val total = java.util.concurrent.Semaphore(settings.workers)
  private val scopes = java.util.concurrent.ConcurrentHashMap[String, java.util.concurrent.Semaphore]()

  /** Runs f holding a worker of the whole pool and of the scope; refuses at once when none is free. */
  def run[T](scope: String, f: => T): T =
    val s = scopes.computeIfAbsent(scope, _ => java.util.concurrent.Semaphore(settings.perScope))
    require(s.tryAcquire(), "inference capacity reached for this caller")
    try
      require(total.tryAcquire(), "inference capacity reached")
      try f finally total.release()
    finally s.release()

  def close(): Unit = scopes.clear()
