/*
 * Runs a data node that serves datasets and task results over Arrow Flight. Config holds the
 * node's settings, which Config.load reads from YAML, and checks them when it is built. It lazily
 * opens shared resources under its own lock: plugins, catalog, access log, inference pool, and
 * checkpoint and execution stores. Its close() releases them together. Producer answers Flight
 * calls: descriptors and listings describe datasets, tickets stream item content or union step
 * output, actions cover capabilities, catalog, inference and union requests, and exchanges go to
 * the task service. Each call opens an access-log entry and turns failures into Flight status
 * codes through fail, while Main starts a server and closes it exactly once.
 */
package dacp

import com.google.protobuf.ByteString
import dacp.protocol.Metadata
import dacp.union.{Credentials, Rpc}
import dacp.union.Json.obj
import org.apache.arrow.flight.*
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.ipc.message.IpcOption
import org.slf4j.LoggerFactory
import xstream.connector.dacp.wire.ArrowViewWire
import xstream.data.{CatalogContext, DataCatalog, DataCatalogDefinition, DataCatalogRuntime, DataCatalogs, DataViewSupports, DatasetAccess, DatasetDefinition, DatasetDescriptions, DatasetDirectory, DatasetInfo, DatasetNames, DatasetNotFound, DatasetProvider, FormatFailure, Item, ItemByteViews, PluginEnvironment, PluginSchemas, PublishedDataset, ScanFailure, SourceDefinition}
import xstream.data.Data.mapper
import xstream.engine.{EngineEnvironment, ExecutionHistory, ExecutionResourceLimits, FusionPolicy, InputBinding, Jobs, Task}
import xstream.execution.{CheckpointStore, CheckpointStoreDefinition, CheckpointStoreProvider, ExecutionStoreDefinition, ExecutionStoreProvider, FrameSource, InferenceResult, OperatorExecutor, RemoteJobPolicy, StreamCancel, StreamDescriptor, StructureInference}
import xstream.operator.inference.{InferenceWorkerPool, InferenceWorkerSettings}

import java.sql.SQLException
import java.util as ju
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{CancellationException, Semaphore, TimeoutException}
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

/**
 * Immutable node settings plus lazily opened resources. The require checks at the end of the class
 * body run during construction, so a bad value throws IllegalArgumentException before any resource
 * is opened. Defaults: byteChunk 1 << 16 = 65536 bytes, operatorMaxBytes 8L << 30 = 8 GiB,
 * accessLogMaxBytes 64L << 20 = 64 MiB.
 */
case class Config(
    host: String,
    port: Int,
    publicHost: String,
    datasets: Map[String, DatasetDefinition],
    cert: java.nio.file.Path,
    key: java.nio.file.Path,
    ca: java.nio.file.Path,
    batchSize: Int = 1024,
    byteChunk: Int = 1 << 16,
    inferSample: Int = 4,
    taskPeers: Seq[String] = Seq.empty,
    taskInputPrefixes: Seq[String] = Seq.empty,
    maxConcurrentTasks: Int = 2,
    remoteOperatorLibraryUrls: Seq[String] = Seq.empty,
    operatorCache: java.nio.file.Path = java.nio.file.Path.of(".operator-cache"),
    operatorMaxBytes: Long = 8L << 30,
    sources: Map[String, SourceDefinition] = Map.empty,
    countFileRecordsOnStartup: Boolean = false,
    union: Option[NodeUnionSettings] = None,
    executionStore: Option[ExecutionStoreDefinition] = None,
    dataCatalog: Option[DataCatalogDefinition] = None,
    catalogOverride: Option[DataCatalog] = None,
    pluginEnvironment: Option[PluginEnvironment] = None,
    pluginDirectory: Option[java.nio.file.Path] = None,
    ownsPluginEnvironment: Boolean = false,
    accessLogDirectory: Option[java.nio.file.Path] = None,
    accessLogMaxBytes: Long = 64L << 20,
    operatorFusion: String = "auto",
    web: NodeWebSettings = NodeWebSettings(),
    executionTimeoutSeconds: Long = 1800,
    s3: S3Settings = S3Settings(),
    credentialDirectory: Option[java.nio.file.Path] = None,
    providedCredentials: Option[Credentials] = None,
    inferenceWorkers: InferenceWorkerSettings = InferenceWorkerSettings(),
    publicPort: Option[Int] = None,
    remoteItemCredentials: Map[String, java.nio.file.Path] = Map.empty,
    override val executionResourceLimits: ExecutionResourceLimits = ExecutionResourceLimits(),
    checkpointStoreDefinition: Option[CheckpointStoreDefinition] = None
) extends CatalogContext with EngineEnvironment with AutoCloseable:
  override def allowLocalOperatorManifests = false
  override def localOperatorLibrary = java.nio.file.Path.of(".")
  /**
   * Authenticated calls get a JSON string built from the principal's kind, subject, union id and
   * certificate, with absent optional fields written as empty strings. Calls outside an
   * authenticated RPC all share the fixed scope "embedded".
   */
  override def inferenceScope =
    if Rpc.isAuthenticatedCall then
      val p = Rpc.principal
      obj().put("kind", p.kind).put("subject", p.subject).put("union", p.unionId.getOrElse(""))
        .put("certificate", p.certificate.getOrElse("")).toString
    else "embedded"
  /**
   * Uses the supplied credentials when given. Otherwise it opens them from credentialDirectory,
   * falling back to .dacp-security/<port> (port 8815 gives .dacp-security/8815). Only credentials
   * opened here are closed by close().
   */
  lazy val credentials = providedCredentials.getOrElse(
    new Credentials(
      credentialDirectory.getOrElse(java.nio.file.Path.of(".dacp-security", port.toString))
    ))
  /**
   * Reading this forces the lazy credentials to open.
   */
  lazy val internalToken: String = credentials.internalToken
  /**
   * Volatile so a value written on one thread is seen by readers on other threads without taking
   * the config lock.
   */
  @volatile private[dacp] var runningWebUrl: Option[String] = None
  private var suppliedPlugins = pluginEnvironment
  /**
   * Ownership decides whether close() shuts the plugin environment. When none was supplied,
   * plugins builds its own from pluginDirectory, and this flag is true so that environment is
   * released.
   */
  private var ownsPlugins = ownsPluginEnvironment || pluginEnvironment.isEmpty
  /**
   * Replaces the plugin environment and its ownership. It only works before the first plugins call
   * and before close; afterwards the require fails, so components never see two environments.
   */
  private[dacp] def installPlugins(value: PluginEnvironment, owned: Boolean): Unit =
    synchronized:
      require(activePlugins == null && !closed.get(), "plugins must be supplied before initialization")
      suppliedPlugins = Some(value)
      ownsPlugins = owned
  private var activePlugins: PluginEnvironment = null
  /**
   * Creates the plugin environment on first use and returns the same instance afterwards. The
   * config lock keeps concurrent first calls from building two.
   */
  def plugins: PluginEnvironment = synchronized:
    require(!closed.get(), "configuration is closed")
    if activePlugins == null then activePlugins = suppliedPlugins.getOrElse(PluginEnvironment(pluginDirectory))
    activePlugins
  /**
   * Caps concurrently running tasks at maxConcurrentTasks permits. The positivity check near the
   * end of the class body rejects 0 or negative values.
   */
  val taskSlots = new Semaphore(maxConcurrentTasks)
  private var accessLogger: AccessLog = null
  /**
   * Opened on first use in accessLogDirectory, or in .dacp-access/<port> when none is set, with
   * files bounded by accessLogMaxBytes.
   */
  def accessLog: AccessLog = synchronized:
    require(!closed.get(), "configuration is closed")
    if accessLogger == null then accessLogger = AccessLog(accessLogDirectory.getOrElse(java.nio.file.Path.of(".dacp-access", port.toString)), accessLogMaxBytes)
    accessLogger
  private var inferencePool: InferenceWorkerPool = null
  def inferenceWorkerPool: InferenceWorkerPool = synchronized:
    require(!closed.get(), "configuration is closed")
    if inferencePool == null then inferencePool = InferenceWorkerPool(inferenceWorkers)
    inferencePool
  private var activeCheckpointStore: Option[CheckpointStore] = None
  /**
   * Opens the store through the plugin provider named in the definition, once. Without a
   * definition the result stays None. Because the plugins call happens inside the config lock,
   * plugin initialization also happens under it.
   */
  override def checkpointStore = synchronized:
    require(!closed.get(), "configuration is closed")
    if activeCheckpointStore.isEmpty then
      activeCheckpointStore = checkpointStoreDefinition.map: d =>
        plugins.byId(classOf[CheckpointStoreProvider], d.provider).open(d.settings)
    activeCheckpointStore
  private var historyStore: ExecutionHistory = null
  /**
   * Without an execution_store setting this uses the "file" provider with a directory of
   * .dacp-executions/<port>. The store is opened once and wrapped in ExecutionHistory.
   */
  def executionHistory: ExecutionHistory = synchronized:
    if historyStore == null then
      val d = executionStore.getOrElse(ExecutionStoreDefinition("file", Map("directory" -> java.nio.file.Path.of(".dacp-executions", port.toString).toString)))
      historyStore = ExecutionHistory(plugins.byId(classOf[ExecutionStoreProvider], d.provider).open(d.settings, false))
    historyStore
  private var activeCatalog: DataCatalog = null
  private var catalogLease: AutoCloseable = null
  private var suppliedCatalog = catalogOverride
  /**
   * Sets the catalog that catalog will use in place of one built from dataCatalog. Like
   * installPlugins, it is rejected once the catalog exists or the config is closed.
   */
  private[dacp] def installCatalog(value: DataCatalog): Unit = synchronized:
    require(activeCatalog == null && !closed.get(), "catalog must be supplied before initialization")
    suppliedCatalog = Some(value)
  /**
   * Set exactly once by close(). The lazy getters check it so that nothing reopens after shutdown.
   */
  private val closed = AtomicBoolean()
  /**
   * Builds the catalog on first use from the supplied override. Otherwise it uses dataCatalog, or
   * a "static" catalog definition when none is configured, passing this config as context.
   */
  private def catalog: DataCatalog = synchronized:
    require(!closed.get(), "configuration is closed")
    if activeCatalog == null then activeCatalog = suppliedCatalog.getOrElse(DataCatalogs.create(dataCatalog.getOrElse(DataCatalogDefinition("static")), this))
    activeCatalog
  /**
   * compareAndSet makes a second close a no-op. The owned list is gathered under the lock, then
   * closed outside it in this order: inference pool, catalog, history, checkpoint store, access
   * log, plugins. Stores opened through plugin providers therefore close before the environment.
   * For the catalog only the first present of lease, active catalog or override is closed. The
   * first failure is rethrown after all resources have been attempted, and later failures are
   * attached as suppressed.
   */
  def close(): Unit =
    if closed.compareAndSet(false, true) then
      var failure: Throwable | Null = null
      val owned = synchronized:
        Option(inferencePool).toSeq ++ Option(catalogLease).orElse(Option(activeCatalog)).orElse(suppliedCatalog).toSeq ++
          Option(historyStore).toSeq ++ activeCheckpointStore.toSeq ++ Option(accessLogger).toSeq ++
          (if ownsPlugins then Option(activePlugins).orElse(suppliedPlugins).toSeq else Seq.empty)
      owned.foreach: resource =>
        try resource.close()
        catch case NonFatal(e) =>
          if failure == null then failure = e else failure.addSuppressed(e)
      if providedCredentials.isEmpty then credentials.close()
      if failure != null then throw failure.nn
  /**
   * Delegates item reading for engine input bindings to ItemSource, passing this config as the
   * environment.
   */
  def openItem(allocator: BufferAllocator, binding: InputBinding, cancel: StreamCancel): FrameSource =
    ItemSource.open(this, allocator, binding, cancel)
  def configuredDatasets = datasets
  // Bounds nesting when dataset definitions compose other datasets.
  private val compositionDepth = new ThreadLocal[Int]:
    override def initialValue() = 0
  /**
   * The per-thread depth counts nested createDataset calls made while providers build composed
   * datasets. A chain reaching depth 32 fails the require. The finally restores the previous depth
   * even when the provider throws, so a failure does not leave the thread's counter raised.
   */
  def createDataset(definition: DatasetDefinition): PublishedDataset =
    val depth = compositionDepth.get
    require(depth < 32, "dataset composition exceeds maximum depth")
    compositionDepth.set(depth + 1)
    try plugins.byId(classOf[DatasetProvider], definition.provider).create(definition, this)
    finally compositionDepth.set(depth)
  /**
   * Forces the catalog to be created so that configuration errors surface during Config.load
   * rather than on the first request.
   */
  private[dacp] def prepareCatalog(): Unit = { val _ = catalog }
  /**
   * Binds the catalog to the runtime once. The returned lease is what close() releases in
   * preference to the catalog itself.
   */
  def initializeDatasets(): Unit = synchronized:
    val value = catalog
    if catalogLease == null then catalogLease = DataCatalogRuntime.bind(value)
  /**
   * Takes a catalog snapshot and checks every entry's name, description and publication text. It
   * rejects the snapshot if any name repeats, then returns it sorted by name. For example, entries
   * "b" and "a" come back as "a", "b", while two entries named "a" fail with "duplicate dataset
   * name".
   */
  def datasetDirectory(check: () => Unit = () => ()): DatasetDirectory =
    val snapshot = catalog.directory(check)
    val result = snapshot.entries.toVector
    result.foreach: i =>
      DatasetNames.validate(i.name)
      DatasetDescriptions.validate(i.description)
      DatasetPublication.parse(i.description)
    require(result.map(_.name).distinct.size == result.size, "duplicate dataset name")
    snapshot.copy(entries = result.sortBy(_.name))
  /**
   * Only accepts a complete directory. A snapshot missing unavailable sources throws UNAVAILABLE
   * and points callers to the dacp.catalog action, which returns partial results.
   */
  def datasetInfos(check: () => Unit = () => ()): Seq[DatasetInfo] =
    val snapshot = datasetDirectory(check)
    if !snapshot.complete then throw CallStatus.UNAVAILABLE.withDescription("dataset directory incomplete; use dacp.catalog for partial results").toRuntimeException
    snapshot.entries
  /**
   * check runs before the catalog is touched and is passed down so that long opens can stop early.
   * A FileNotFoundException from the catalog becomes DatasetNotFound. If wrapping the opened
   * content fails, the lease is closed and any close error is attached to the original one.
   */
  def openDataset(name: String, check: () => Unit = () => ()): DatasetAccess =
    DatasetNames.validate(name)
    check()
    val lease = try catalog.open(name, check) catch case _: java.io.FileNotFoundException => throw DatasetNotFound()
    val base =
      try
        check(); ItemByteViews.wrap(lease.open(check), i => plugins.views(i), byteChunk)
      catch case NonFatal(e) =>
        try lease.close() catch case NonFatal(s) => e.addSuppressed(s)
        throw e
    // Closing the returned access also releases the catalog lease.
    new DatasetAccess:
      private val ended = AtomicBoolean()
      def list() = base.list()
      def list(path: String) = base.list(path)
      def describe(path: String) = base.describe(path)
      def view[S](path: String, kind: xstream.data.DataViewType[S]) = base.view(path, kind)
      def count(path: String) = base.count(path)
      // Closes the wrapped content first, and the finally still releases the lease when that close
      // throws.
      override def close(): Unit = if ended.compareAndSet(false, true) then try base.close() finally lease.close()
  /**
   * Goes through datasetInfos, so an incomplete directory raises UNAVAILABLE instead of answering
   * false.
   */
  def hasDataset(name: String): Boolean =
    DatasetNames.validate(name)
    datasetInfos().exists(_.name == name)
  /**
   * Builds a dacp URI at the public address, using publicPort when set and port otherwise. With
   * port 8815, ds "sales" and item "/a.csv" the path is /sales/a.csv, and the default empty item
   * gives /sales. The item is appended directly, so it needs its own leading slash.
   */
  def uri(ds: String, item: String = "") =
    new java.net.URI("dacp", null, publicHost, publicPort.getOrElse(port), s"/$ds$item", null, null).toASCIIString
  // Construction-time checks follow. They run after the field initializers above, but before any
  // lazy resource is opened.
  require(FusionPolicy.modes(operatorFusion), "operator_fusion must be isolated, fused or auto")
  require(publicPort.forall(p => p >= 1 && p <= 65535), "public_port must be 1..65535")
  require(executionTimeoutSeconds > 0 && executionTimeoutSeconds <= 86400, "invalid execution_timeout_seconds")
  datasets.keys.foreach(DatasetNames.validate)
  // A node lists its datasets either inline or through a data catalog, never both.
  require(dataCatalog.isEmpty || datasets.isEmpty, "datasets and data_catalog are mutually exclusive")
  // Each remote operator library must be an http or https URL with a host and no query, fragment
  // or user info.
  remoteOperatorLibraryUrls.foreach: base =>
    val uri = java.net.URI.create(base)
    require(Set("http", "https").contains(uri.getScheme) && uri.getHost != null && uri.getQuery == null && uri.getFragment == null && uri.getUserInfo == null, "invalid remote_operator_library_urls entry")
  require(operatorMaxBytes > 0, "operator_max_bytes must be positive")
  // These sizes and counts feed buffer sizes, sampling and the task semaphore, so zero or negative
  // values are rejected.
  require(batchSize > 0 && byteChunk > 0 && inferSample > 0 && maxConcurrentTasks > 0)

object Config:
  /**
   * Reads the YAML server file and builds a validated Config. When this call creates the plugin
   * environment, or owns a provided one, a failure anywhere after creation closes it before
   * rethrowing. With catalogOverride set, the datasets and data_catalog keys are not parsed.
   */
  def load(path: java.nio.file.Path, catalogOverride: Option[DataCatalog] = None,
           providedPlugins: Option[PluginEnvironment] = None, ownsProvidedPlugins: Boolean = false): Config =
    val in = java.nio.file.Files.newInputStream(path)
    val options = org.yaml.snakeyaml.LoaderOptions()
    // Duplicate YAML keys make SnakeYAML fail, instead of letting a later value silently win.
    options.setAllowDuplicateKeys(false)
    val m = try org.yaml.snakeyaml.Yaml(options).load[ju.Map[String, Any]](in).asScala finally in.close()
    // str has no default, so a missing host, public_host or TLS path key throws
    // NoSuchElementException. n parses integers and uses its default when the key is absent; port
    // defaults to 8815.
    def str(k: String) = m(k).toString; def n(k: String, d: Int) = m.get(k).map(_.toString.toInt).getOrElse(d)
    def strings(k: String): Seq[String] = m.get(k).map(_.asInstanceOf[ju.List[String]].asScala.toSeq).getOrElse(Seq.empty)
    val settings = Set("host", "port", "public_host", "public_port", "datasets", "sources", "tls_cert", "tls_key", "tls_ca", "credential_directory", "batch_size", "byte_chunk", "infer_sample", "execution_resources", "remote_item_credentials", "inference_workers", "operator_fusion", "task_peers", "task_input_prefixes", "max_concurrent_tasks", "remote_operator_library_urls", "operator_cache", "operator_max_bytes", "count_file_records_on_startup", "plugin_directory", "union", "execution_store", "checkpoint_store", "data_catalog", "access_log", "web", "s3", "execution_timeout_seconds")
    // Any top-level key outside this set aborts loading, so misspelled settings are not ignored.
    require(m.keySet.subsetOf(settings), "unknown server setting")
    // The environment is built before the sections that need plugin lookups, for example dataset
    // definitions.
    val environment = providedPlugins.getOrElse(PluginEnvironment(m.get("plugin_directory").map(v => java.nio.file.Path.of(v.toString))))
    try
      // Each named source must have exactly the keys provider and settings.
      val sources = m.get("sources").map { v =>
        v.asInstanceOf[ju.Map[String, ju.Map[String, Any]]].asScala.map { (name, raw) =>
          val value = raw.asScala; require(value.keySet == Set("provider", "settings"), "source requires provider and settings")
          name -> SourceDefinition(value("provider").toString, value("settings").asInstanceOf[ju.Map[String, Any]].asScala.toMap)
        }.toMap
      }.getOrElse(Map.empty)
      // Each dataset value must be a mapping. The plugin environment turns it into a
      // DatasetDefinition named after its key.
      val definitions = (if catalogOverride.isDefined then None else m.get("datasets")).map { v =>
        v.asInstanceOf[ju.Map[String, Any]].asScala.map { (name, raw) =>
          require(raw.isInstanceOf[ju.Map[?, ?]], "datasets require provider settings")
          name -> environment.datasetDefinition(raw.asInstanceOf[ju.Map[String, Any]].asScala.toMap, name)
        }.toMap
      }.getOrElse(Map.empty)
      // data_catalog accepts only provider, which must be a string, and an optional mapping named
      // source; a missing source becomes an empty map.
      val catalogDefinition = if catalogOverride.isDefined then None else m.get("data_catalog").map: raw =>
        require(raw.isInstanceOf[ju.Map[?, ?]], "data_catalog must be a mapping")
        val value = raw.asInstanceOf[ju.Map[String, Any]].asScala.toMap
        require(value.keySet.subsetOf(Set("provider", "source")) && value.get("provider").exists(_.isInstanceOf[String]), "invalid data_catalog settings")
        val source = value.get("source").map: raw =>
          require(raw.isInstanceOf[ju.Map[?, ?]], "data_catalog source must be a mapping")
          raw.asInstanceOf[ju.Map[String, Any]].asScala.toMap
        .getOrElse(Map.empty)
        DataCatalogDefinition(value("provider").toString, source)
      // access_log may only set directory and max_bytes. Missing values fall back to the defaults
      // applied in the Config constructor call below.
      val access = m.get("access_log").map(_.asInstanceOf[ju.Map[String, Any]].asScala.toMap).getOrElse(Map.empty)
      require(access.keySet.subsetOf(Set("directory", "max_bytes")), "unknown access_log setting")
      val web = NodeWebSettings.read(m.get("web"))
      // Constructing Config runs its require checks. The environment is passed as
      // pluginEnvironment with ownership true when this call created it or was told it owns a
      // provided one.
      val config = Config(str("host"), n("port", 8815), str("public_host"), definitions,
        java.nio.file.Path.of(str("tls_cert")), java.nio.file.Path.of(str("tls_key")), java.nio.file.Path.of(str("tls_ca")),
        n("batch_size", 1024), n("byte_chunk", 1 << 16), n("infer_sample", 4), strings("task_peers"),
        taskInputPrefixes = strings("task_input_prefixes"),
        maxConcurrentTasks = n("max_concurrent_tasks", 2), remoteOperatorLibraryUrls = strings("remote_operator_library_urls"),
        operatorCache = java.nio.file.Path.of(m.get("operator_cache").map(_.toString).getOrElse(".operator-cache")),
        operatorMaxBytes = m.get("operator_max_bytes").map(_.toString.toLong).getOrElse(8L << 30),
        sources = sources,
        countFileRecordsOnStartup = m.get("count_file_records_on_startup").exists(_.toString.toBoolean),
        union = m.get("union").map(v => NodeUnionSettings.read(mapper.valueToTree(v))),
        executionStore = m.get("execution_store").map: v =>
          val raw = v.asInstanceOf[ju.Map[String, Any]].asScala
          require(raw.keySet == Set("provider", "settings"), "execution_store requires provider and settings")
          ExecutionStoreDefinition(raw("provider").toString, raw("settings").asInstanceOf[ju.Map[String, Any]].asScala.toMap),
        dataCatalog = catalogDefinition,
        catalogOverride = catalogOverride,
        pluginEnvironment = Some(environment),
        ownsPluginEnvironment = providedPlugins.isEmpty || ownsProvidedPlugins,
        accessLogDirectory = access.get("directory").map(v => java.nio.file.Path.of(v.toString)),
        accessLogMaxBytes = access.get("max_bytes").map(_.toString.toLong).getOrElse(64L << 20),
        executionResourceLimits = ExecutionResourceLimits.parse(
          m.get("execution_resources").map(mapper.valueToTree[com.fasterxml.jackson.databind.JsonNode]).getOrElse(mapper.createObjectNode())),
        checkpointStoreDefinition = m.get("checkpoint_store").map: v =>
          val d = mapper.valueToTree[com.fasterxml.jackson.databind.JsonNode](v)
          dacp.union.Json.fields(d, Set("provider", "settings"))
          require(d.path("settings").isObject, "checkpoint settings must be an object")
          CheckpointStoreDefinition(dacp.union.Json.text(d, "provider"),
            mapper.convertValue(d.path("settings"), classOf[ju.LinkedHashMap[String, Any]]).asScala.toMap),
        operatorFusion = FusionPolicy.parse(m.get("operator_fusion").map(mapper.valueToTree[com.fasterxml.jackson.databind.JsonNode])),
        web = web,
        executionTimeoutSeconds = m.get("execution_timeout_seconds").map: v =>
          dacp.union.Json.number(mapper.createObjectNode().set("timeout", mapper.valueToTree[com.fasterxml.jackson.databind.JsonNode](v)), "timeout", 1L, 86400L)
        .getOrElse(1800L),
        s3 = S3Settings.read(m.get("s3")),
        credentialDirectory = m.get("credential_directory").map(v => java.nio.file.Path.of(v.toString)),
        inferenceWorkers = InferenceWorkerSettings.read(m.get("inference_workers")),
        publicPort = m.get("public_port").map: v =>
          require(v.isInstanceOf[Integer], "public_port must be an integer")
          v.asInstanceOf[Integer].intValue,
        remoteItemCredentials = m.get("remote_item_credentials").map: value =>
          require(value.isInstanceOf[ju.Map[?, ?]], "remote_item_credentials must map origins to token files")
          value.asInstanceOf[ju.Map[String, Any]].asScala.map: (origin, file) =>
            DacpUri.node(origin) -> java.nio.file.Path.of(file.toString)
          .toMap
        .getOrElse(Map.empty)
      )
      // Opens the catalog eagerly so that bad catalog settings fail here. On failure the
      // half-built config is closed and any close error is attached to the original one.
      try
        config.prepareCatalog()
        config
      catch
        case NonFatal(e) =>
          try config.close() catch case NonFatal(suppressed) => e.addSuppressed(suppressed)
          throw e
    catch
      // Reached for failures before or during config construction, and for rethrown catalog
      // failures. The environment is closed only when this call may own it.
      case NonFatal(e) =>
        if providedPlugins.isEmpty || ownsProvidedPlugins then
          try environment.close() catch case NonFatal(suppressed) => e.addSuppressed(suppressed)
        throw e

/**
 * Flight service for one node. steps handles job exchanges and union handles union-prefixed
 * actions and step-output tickets. When either is absent, the matching calls answer UNIMPLEMENTED.
 */
class Producer(config: Config, allocator: BufferAllocator,
               steps: Option[TaskService] = None, union: Option[UnionWorker] = None) extends NoOpFlightProducer:
  /**
   * The permission check runs before an audit entry exists, so a denied caller gets no job.submit
   * record. Other failures are audited and returned through fail.
   */
  override def doExchange(ctx: FlightProducer.CallContext, reader: FlightStream, writer: FlightProducer.ServerStreamListener): Unit =
    Rpc.requirePermission("job:execute")
    val audit = config.accessLog.begin("job.submit")
    val out = AccessLogging.stream(audit, writer)
    try
      steps match
        case Some(worker) => worker.exchange(ctx, reader, out, Some(audit))
        case None         => out.error(CallStatus.UNIMPLEMENTED.withDescription("task execution disabled").toRuntimeException)
    catch
      case NonFatal(e) =>
        audit.failure(e)
        out.error(fail(e))
  /**
   * Protected so that subclasses can replace how a single task's output structure is inferred.
   */
  protected def inferTask(task: Task, inputs: Map[String, StreamDescriptor], cancel: StreamCancel): InferenceResult =
    WorkflowInference.task(config, allocator, task, inputs, cancel)
  /**
   * Opens a dataset with a check function that openDataset and later reads can call. It throws
   * CancellationException once the Flight call is cancelled. For union principals it also rechecks
   * the credential each time and throws UNAUTHORIZED after revocation or expiry.
   */
  private def adapter(ds: String, item: String, ctx: FlightProducer.CallContext): DatasetAccess =
    val serviceLease: Option[() => Boolean] =
      if Rpc.isAuthenticatedCall && Rpc.principal.kind == "union" then Some(Rpc.principal.active) else None
    def active(): Unit =
      if ctx.isCancelled then throw CancellationException()
      if serviceLease.exists(check => !check()) then
        throw CallStatus.UNAUTHORIZED.withDescription("Union credential revoked or expired").toRuntimeException
    config.openDataset(ds, active)
  /**
   * Maps exceptions to Flight statuses in order, and the first matching case wins. Existing
   * FlightRuntimeExceptions pass through unchanged. SQL errors log only state and code and send a
   * generic message. Any message containing FORBIDDEN becomes UNAUTHORIZED. The listed require
   * messages lose their "requirement failed: " prefix; for example, "requirement failed: invalid
   * logical path" becomes INVALID_ARGUMENT "invalid logical path". Anything else gets a generic
   * INVALID_ARGUMENT.
   */
  private def fail(t: Throwable): FlightRuntimeException = t match
    case e: FlightRuntimeException => e
    case _: CancellationException => CallStatus.CANCELLED.withDescription("request cancelled").toRuntimeException
    case _: DatasetNotFound => CallStatus.NOT_FOUND.withDescription("NOT_FOUND: dataset not found; check the dataset name").toRuntimeException
    case _: java.io.FileNotFoundException => CallStatus.NOT_FOUND.withDescription("NOT_FOUND: logical resource unavailable").toRuntimeException
    case _: java.nio.file.NoSuchFileException => CallStatus.NOT_FOUND.withDescription("NOT_FOUND: logical resource unavailable").toRuntimeException
    case e: ScanFailure => CallStatus.INVALID_ARGUMENT.withDescription(s"SCAN_ERROR: ${e.getMessage}").toRuntimeException
    case e: FormatFailure => CallStatus.INVALID_ARGUMENT.withDescription(s"FORMAT_ERROR: ${e.getMessage}").toRuntimeException
    case e: SQLException =>
      System.err.println(s"SQL_ERROR: state=${e.getSQLState}, code=${e.getErrorCode}")
      CallStatus.INTERNAL.withDescription("SQL_ERROR: database operation failed; see server log").toRuntimeException
    case e if e.getMessage != null && e.getMessage.contains("FORBIDDEN") =>
      CallStatus.UNAUTHORIZED.withDescription("FORBIDDEN: logical URI prefix denied").toRuntimeException
    case e if e.getMessage != null && e.getMessage.contains("SCHEMA_CONFLICT") =>
      CallStatus.INVALID_ARGUMENT.withDescription("SCHEMA_CONFLICT: data does not match its schema").toRuntimeException
    case e if Set("requirement failed: folder has no content stream", "requirement failed: listing requires a folder",
        "requirement failed: expected absolute logical path", "requirement failed: invalid logical path",
        "requirement failed: unsupported stream view").contains(e.getMessage) =>
      CallStatus.INVALID_ARGUMENT.withDescription(e.getMessage.stripPrefix("requirement failed: ")).toRuntimeException
    case _ =>
      CallStatus.INVALID_ARGUMENT.withDescription("INVALID_ARGUMENT: invalid logical request or unavailable content").toRuntimeException
  /**
   * Always sets path, format, kind and the views the plugins offer for the item. Schema, times,
   * size and record count are set only when present, and the schema is stored as a serialized
   * Arrow IPC message.
   */
  private def itemMetadata(i: Item) =
    val b = Metadata.Item.newBuilder().setPath(i.path).setFormat(i.format).setKind(i.kind)
      .addAllViews(config.plugins.views(i).asJava)
    i.schema.foreach(schema => b.setArrowSchema(ByteString.copyFrom(schema.serializeAsMessage)))
    i.creationTimeMs.foreach(b.setCreationTimeMs); i.lastModifiedTimeMs.foreach(b.setLastModifiedTimeMs)
    i.totalSizeBytes.foreach(b.setTotalSizeBytes); i.recordCount.foreach(b.setRecordCount)
    b.build()
  /**
   * Descriptor paths start with "datasets" and the dataset name. Two parts describe the dataset
   * and its top-level items, and [datasets, ds, list, dir] lists dir. [datasets, ds, count, file]
   * returns only a record count. Three parts describe one item and return an endpoint whose ticket
   * names its first view.
   */
  override def getFlightInfo(ctx: FlightProducer.CallContext, desc: FlightDescriptor): FlightInfo =
    val audit = config.accessLog.begin("item.describe")
    try
      val p = desc.getPath.asScala.toSeq
      audit.operation(AccessOperations.metadata(p))
      require(p.size == 2 || p.size == 3 || (p.size == 4 && Set("list", "count")(p(2))), "invalid logical descriptor")
      require(p.head == "datasets", "unknown descriptor namespace")
      // With four parts the item is the last element, with three it is the third, and with two it
      // is empty.
      val ds = p(1); val item = if p.size == 4 then p(3) else p.lift(2).getOrElse("")
      audit.resource(ds, item)
      // Only non-empty items are checked as logical paths; the empty item stands for the dataset
      // root.
      if item.nonEmpty then xstream.data.LogicalPath.validate(item)
      val a = adapter(ds, item, ctx)
      try
        // Counting requires the dataset to pass the publication check for the calling service,
        // unlike plain listing.
        if p.size == 4 && p(2) == "count" then
          DatasetPublication.requireDataset(config, ds, DatasetPublication.trustedService(config))
          val metadata = itemMetadata(Item(item, "", None, recordCount = a.count(item)))
          FlightInfo(PluginSchemas.bytes, desc, ju.Collections.emptyList(), -1, -1, false, IpcOption.DEFAULT, metadata.toByteArray)
        else if p.size == 2 || p.size == 4 then
          // The dataset's directory entry supplies the dataset-level metadata. A name missing from
          // a fresh snapshot becomes NOT_FOUND through fail.
          val info = config.datasetDirectory(() => if ctx.isCancelled then throw CancellationException()).entries.find(_.name == ds).getOrElse(throw DatasetNotFound())
          val meta = DatasetDiscovery.metadata(config, info).toBuilder
          (if p.size == 4 then a.list(item) else a.list()).foreach(i => meta.addItems(itemMetadata(i)))
          FlightInfo(PluginSchemas.bytes, desc, ju.Collections.emptyList(), -1, -1, false, IpcOption.DEFAULT, meta.build().toByteArray)
        else
          val description = a.describe(item)
          require(config.plugins.views(description).nonEmpty, "folder has no content stream")
          // Without a stored schema the first view decides. "records" is refused, "bytes" uses the
          // plugin byte schema, and any other view asks its codec to derive a schema from the
          // item.
          val schema = description.schema.getOrElse:
            val first = config.plugins.views(description).head
            require(first != "records", "records view requires schema")
            if first == "bytes" then PluginSchemas.bytes
            else ArrowViewWire.schema(DataViewSupports.named(config.plugins, first), a, item, allocator)
          // The ticket fixes dataset, item and first view. getStream later parses exactly these
          // fields.
          val ticket = Metadata.Ticket.newBuilder().setDataset(ds).setItem(item).setView(config.plugins.views(description).head).build()
          FlightInfo(schema, desc, List(FlightEndpoint(Ticket(ticket.toByteArray))).asJava, -1, -1, false, IpcOption.DEFAULT, itemMetadata(description).toByteArray)
      finally a.close()
    catch
      // Records the failure and finishes the entry with a status derived from the exception, then
      // sends the mapped Flight error.
      case t: Throwable =>
        audit.failure(t)
        audit.finish(AccessLogging.status(t))
        throw fail(t)
    finally audit.finish(if ctx.isCancelled then "cancelled" else "completed")
  /**
   * Streams one FlightInfo per dataset in name order. Criteria expressions are refused. The
   * cancellation check runs inside the directory build and again before each entry, so a cancelled
   * call stops between datasets.
   */
  override def listFlights(ctx: FlightProducer.CallContext, criteria: Criteria, raw: FlightProducer.StreamListener[FlightInfo]): Unit =
    def check(ctx: FlightProducer.CallContext): Unit =
      if ctx.isCancelled then throw CancellationException()
    val audit = config.accessLog.begin("catalog.list")
    val listener = AccessLogging.results(audit, raw)
    try
      require(criteria.getExpression.isEmpty, "unsupported dataset directory criteria")
      config.datasetInfos(() => check(ctx)).foreach: info =>
        check(ctx)
        val meta = DatasetDiscovery.metadata(config, info)
        listener.onNext(DatasetDiscovery.flight(meta, FlightDescriptor.path("datasets", info.name)))
      listener.onCompleted()
    catch
      case NonFatal(e) =>
        audit.failure(e)
        listener.onError(fail(e))
  override def doAction(ctx: FlightProducer.CallContext, action: Action, raw: FlightProducer.StreamListener[Result]): Unit =
    // Unauthenticated calls are always allowed. Union principals need a still-active credential,
    // and token principals need the named permission; other principal kinds are refused.
    def allowed(permission: String): Boolean =
      !Rpc.isAuthenticatedCall || ((Rpc.principal.kind == "union" && Rpc.principal.active()) ||
        (Rpc.principal.kind == "token" && Rpc.principal.permissions(permission)))
    // Inference actions need job:execute. The check runs before the audit entry exists, so a
    // denied request is not logged as an action.
    if Set("dacp.infer", "dacp.infer_job")(action.getType) then Rpc.requirePermission("job:execute")
    val audit = config.accessLog.begin(AccessOperations.action(action.getType))
    val listener = AccessLogging.results(audit, raw)
    try
      // Reports service features, read and submit permissions, the task limit and the operator
      // executors installed as plugins. item_read is true for a trusted union, or when any
      // published dataset description is readable.
      if action.getType == "dacp.capabilities" then
        require(action.getBody.isEmpty, "capabilities action takes no body")
        val n = xstream.util.Json.obj()
        n.putObject("service").put("job_execute", true).put("job_cancel", true).put("result_stream", true)
        n.putObject("permissions").put("catalog_read", true).put("item_metadata", true)
          .put("item_read", DatasetPublication.trustedUnion || config.datasetInfos().exists(i => DatasetPublication.parse(i.description).readable()))
          .put("job_submit", allowed("job:execute"))
        n.putObject("resources").put("max_concurrent_steps", config.maxConcurrentTasks)
        val executors = n.putArray("executors")
        config.plugins.services(classOf[OperatorExecutor]).foreach(p => executors.add(p.id))
        listener.onNext(Result(mapper.writeValueAsBytes(n))); listener.onCompleted()
      else if action.getType == "dacp.catalog" then
        require(action.getBody.isEmpty, "catalog action takes no body")
        val snapshot = config.datasetDirectory(() => if ctx.isCancelled then throw CancellationException())
        val directory = Metadata.Directory.newBuilder().setComplete(snapshot.complete)
          .setUnavailableSources(snapshot.unavailableSources)
        snapshot.entries.foreach(i => directory.addDatasets(DatasetDiscovery.metadata(config, i)))
        listener.onNext(Result(directory.build().toByteArray)); listener.onCompleted()
      else if Set("dacp.infer", "dacp.infer_job")(action.getType) then
        // Request and encoded result are both limited to StructureInference.MaxBytes. Cancellation
        // follows the Flight call, and the cancel handle is closed whichever way inference ends.
        require(action.getBody.length <= StructureInference.MaxBytes, "inference request exceeds 1 MiB")
        val n = mapper.readTree(action.getBody)
        val c = StreamCancel(() => ctx.isCancelled, 120)
        try
          val result = if action.getType == "dacp.infer" then
            val t = WorkflowInference.parseTask(n)
            StructureInference.json(inferTask(t, StructureInference.ports(n.path("inputs")), c))
          else
            // dacp.infer_job takes an object with exactly one text field, job_yaml. The job text
            // passes remote policy validation before it is parsed and planned.
            require(n.isObject && n.size == 1 && n.path("job_yaml").isTextual, "expected job_yaml")
            RemoteJobPolicy.validateYaml(n.path("job_yaml").asText())
            WorkflowInference.plan(config, allocator,
              Jobs.parse(n.path("job_yaml").asText()), c)
          val encoded = mapper.writeValueAsBytes(result)
          require(encoded.length <= StructureInference.MaxBytes, "inference result exceeds 1 MiB")
          listener.onNext(Result(encoded))
          listener.onCompleted()
        catch
          // Timeouts are logged and reported as TIMED_OUT. Other failures are logged and rethrown,
          // so the outer catch maps them through fail.
          case e: TimeoutException =>
            LoggerFactory.getLogger(classOf[Producer]).warn("structure inference timed out", e)
            throw CallStatus.TIMED_OUT.withDescription(e.getMessage).toRuntimeException
          case NonFatal(e) =>
            LoggerFactory.getLogger(classOf[Producer]).warn("structure inference failed", e)
            throw e
        finally c.close()
      else union match
        case Some(worker) if action.getType.startsWith(Rpc.Prefix) => worker.doAction(ctx, action, listener, Some(audit))
        case _ => listener.onError(CallStatus.UNIMPLEMENTED.withDescription("unknown action").toRuntimeException)
    catch
      case NonFatal(e) =>
        audit.failure(e)
        listener.onError(fail(e))
  override def getStream(ctx: FlightProducer.CallContext, ticket: Ticket, raw: FlightProducer.ServerStreamListener): Unit =
    // Tickets recognized by Rpc are union step outputs. All other tickets are item reads encoded
    // as Metadata.Ticket.
    val audit = config.accessLog.begin(if Rpc.isTicket(ticket.getBytes) then "step.output.read" else "item.read")
    val listener = AccessLogging.stream(audit, raw)
    // Step-output streaming is left to the union worker, which gets the audit entry. Errors from
    // it are not caught here.
    if Rpc.isTicket(ticket.getBytes) then
      union match
        case Some(worker) => worker.getStream(ctx, ticket, listener, Some(audit))
        case None => listener.error(CallStatus.UNIMPLEMENTED.withDescription("Union disabled").toRuntimeException)
      audit.finish(if ctx.isCancelled then "cancelled" else "completed")
    else try
      // The publication check runs before the resource is recorded, so a denied read leaves no
      // resource in the audit entry.
      val t = Metadata.Ticket.parseFrom(ticket.getBytes); DatasetPublication.requireDataset(config, t.getDataset, DatasetPublication.trustedService(config)); audit.resource(t.getDataset, t.getItem, t.getView)
      // Views must start with a lowercase letter followed by lowercase letters, digits, _, . or -.
      // For example, "records" passes and "Records" fails.
      require(t.getView.matches("[a-z][a-z0-9_.-]*"), "invalid view")
      require(!t.hasScan || t.getSelectionJson.isEmpty, "scan and scientific selection cannot be combined")
      val namespace = adapter(t.getDataset, t.getItem, ctx)
      try
        // The ready and cancel handlers wake any thread blocked in ready on this lock, so that
        // thread rechecks client readiness without waiting out its timeout.
        val lock = new AnyRef
        listener.setOnReadyHandler(() => lock.synchronized(lock.notifyAll()))
        listener.setOnCancelHandler(() => lock.synchronized(lock.notifyAll()))
        val serviceLease: Option[() => Boolean] =
          if Rpc.isAuthenticatedCall && Rpc.principal.kind == "union" then Some(Rpc.principal.active) else None
        // Waits until the client can take more data; fails when the union lease lapses or the call is cancelled.
        def ready(): Unit = lock.synchronized:
          if serviceLease.exists(check => !check()) then
            throw CallStatus.UNAUTHORIZED.withDescription("Union credential revoked or expired").toRuntimeException
          while !listener.isReady && !listener.isCancelled do
            if serviceLease.exists(check => !check()) then
              throw CallStatus.UNAUTHORIZED.withDescription("Union credential revoked or expired").toRuntimeException
            // The 100 ms bound means credential and cancellation checks still run periodically
            // even when no handler ever fires.
            lock.wait(100)
          if listener.isCancelled then throw CancellationException()
        // Scans need the records view. Records and bytes stream directly without a selection. Any
        // other view is handled by its named plugin codec, with an empty JSON selection when the
        // ticket carries none.
        if t.hasScan then
          require(t.getView == "records", "scan options require records view")
          FlightDataStreams.scan(namespace, t.getItem, ScanProtocol.decode(t.getScan), allocator, listener, ready)
        else if Set("records", "bytes")(t.getView) then
          require(t.getSelectionJson.isEmpty, "selection requires a scientific view")
          FlightDataStreams.send(namespace, t.getItem, t.getView, allocator, listener, ready)
        else
          val codec = DataViewSupports.named(config.plugins, t.getView)
          val selection = if t.getSelectionJson.isEmpty then mapper.createObjectNode()
            else ArrowViewWire.json(t.getSelectionJson.toByteArray)
          ArrowViewWire.send(codec, namespace, t.getItem, selection, allocator, listener, ready)
      finally namespace.close()
      // Reached only when sending returned normally. A cancel seen on either the call or the
      // listener is recorded as cancelled, not completed.
      audit.finish(if ctx.isCancelled || listener.isCancelled then "cancelled" else "completed")
    catch
      // Cancellation is audited but sends no error, since the client has already gone away.
      case _: CancellationException => audit.finish("cancelled")
      case e: Throwable =>
        audit.failure(e)
        // Failures whose message mentions FORBIDDEN are audited as denied, and all others as
        // failed, before the mapped error is sent.
        audit.finish(if e.getMessage != null && e.getMessage.contains("FORBIDDEN") then "denied" else "failed")
        listener.error(fail(e))

object Main:
  /**
   * Accepts at most one argument, the config path, and defaults to ../examples/server.yaml. It
   * blocks until the server terminates.
   */
  def main(args: Array[String]): Unit =
    require(args.length <= 1, "dacp-server [CONFIG]; use dacp-admin for local administration")
    val server = DacpServer.builder().configFile(args.headOption.getOrElse("../examples/server.yaml")).build()
    val stopped = AtomicBoolean()
    // The flag makes close run once, whether the shutdown hook or the finally block gets there
    // first.
    def stop(): Unit = if stopped.compareAndSet(false, true) then server.close()
    val hook = Thread(() => stop())
    Runtime.getRuntime.addShutdownHook(hook)
    try
      server.start()
      server.awaitTermination()
    finally
      // removeShutdownHook throws IllegalStateException when the JVM is already shutting down. The
      // hook has then run or will run, and the guarded stop makes the extra call harmless.
      try Runtime.getRuntime.removeShutdownHook(hook) catch case _: IllegalStateException => ()
      stop()
