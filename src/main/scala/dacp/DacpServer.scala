package dacp

import dacp.union._
import java.nio.file._
import java.util.concurrent._
import org.apache.arrow.flight._
import org.apache.arrow.memory._
import org.slf4j._
import scala.util.control._
import xstream.connector.dacp.wire._
import xstream.data._
import xstream.engine._

/** Owns the mutable state used to assemble an XStream DACP node.
  *
  * Production code should normally call [[DacpServer.builder]], configure
  * exactly either a configuration file or an in-memory [[Config]], and then call
  * [[start]]. The server is not restartable after closure.
  *
  * Startup is serialized.
  */
final class DacpServer private (config: Config) extends AutoCloseable {
  /**
   * Lifecycle goes "built" to "started" to "closed". Only start() moves to "started"; close()
   * moves to "closed" from either earlier state.
   */
  private var state = "built"
  private var allocator: RootAllocator = _
  private var steps: TaskService = _
  private var engine: JobEngine = _
  private var union: Option[UnionWorker] = None
  private var flight: FlightServer = _
  private var flightThreads: ExecutorService = _
  /**
   * Volatile because the dashboard's S3 snapshot supplier reads this field without holding the
   * server lock.
   */
  @volatile private var s3: S3Service = _
  private var dashboard: NodeDashboard = _
  private var startedAt = 0L

  /** Returns the live engine owned by this server.
    *
    * @throws IllegalArgumentException if [[start]] has not completed
    */
  def jobEngine: JobEngine = synchronized {
    require(engine != null, "server is not started")
    engine
  }

  /** Returns the actual S3 HTTP port after startup, or `None` when disabled.
    *
    * @return bound S3 service port
    */
  def s3Port: Option[Int] = synchronized(Option(s3).map(_.port))

  /** Returns the actual web dashboard port after startup, or `None` when disabled.
    *
    * @return bound dashboard port
    */
  def webPort: Option[Int] = synchronized(Option(dashboard).map(_.port))

  /** Starts every configured service and waits until the Flight gRPC port is bound.
    *
    * The method is single-use. A failed start closes the partially assembled
    * server before rethrowing the original error.
    *
    * @return this configured server for fluent main-program code
    * @throws IllegalArgumentException if the instance was already started or
    *         closed
    */
  def start(): DacpServer = synchronized {
    // A failed start runs close(), which leaves the state "closed", so a start can never be
    // retried on the same instance.
    require(state == "built", "server can only be started once")
    try {
      config.initializeDatasets()
      // Long.MaxValue sets no allocation limit on the root allocator.
      allocator = new RootAllocator(Long.MaxValue)
      // Create the access log and execution history before serving requests.
      config.accessLog
      config.executionHistory
      engine = new JobEngine(config, allocator)
      steps = new TaskService(config, allocator, engine.executor, Some(engine))
      union = config.union.map(new UnionWorker(config, _, allocator))
      // Dedicated transport pool for Flight handlers.
      flightThreads = Executors.newFixedThreadPool(128)
      flight = Rpc
        .secure(
            FlightServer.builder(
              allocator,
              Location.forGrpcTls(config.host, config.port),
              new Producer(config, allocator, Some(steps), union)
            ),
            Tls(config.cert, config.key, config.ca),
            Some(config.credentials)
          )
        .maxInboundMessageSize(Rpc.MaxMessage)
        .executor(flightThreads)
        .build()
      flight.start()
      union.foreach(_.start())
      startedAt = System.currentTimeMillis()
      // The dashboard starts before S3, so the S3 supplier must cope with a null s3 field.
      if (config.web.enabled) {
        dashboard = new NodeDashboard(
          config,
          flight.getPort,
          startedAt,
          () => union.toVector.flatMap(_.executionSnapshots),
          () =>
            Option(s3).map(_.snapshot).getOrElse {
              // Stands in for the S3 snapshot until s3 is assigned. It reports "starting" when S3
              // is enabled and "disabled" otherwise.
              Json.obj().put("enabled", config.s3.enabled).put("state", if (config.s3.enabled) "starting" else "disabled")
            }
        )
        dashboard.start()
        config.runningWebUrl = Some(dashboard.publicUrl)
      }
      if (config.s3.enabled) { s3 = new S3Service(config, flight.getPort, allocator); s3.start() }
      state = "started"
      val log = LoggerFactory.getLogger("dacp.Main")
      log.debug(s"remote_operator_library_urls (${config.remoteOperatorLibraryUrls.size}):")
      config.remoteOperatorLibraryUrls.zipWithIndex.foreach { case (url, index) =>
        log.debug(s"  [$index] $url")
      }
      log.info(s"dacp listening on ${config.uri("")}")
      this
    } catch {
      // close() runs under the same monitor, which is reentrant. Any cleanup error is suppressed
      // onto the start error, so the start error is what gets rethrown.
      case error if NonFatal(error) =>
        try close()
        catch { case cleanup if NonFatal(cleanup) => error.addSuppressed(cleanup) }
        throw error
    }
  }

  /** Returns the effective Flight port.
    *
    * @return bound gRPC port
    * @throws IllegalArgumentException if the node is not running
    */
  def boundPort: Int = synchronized {
    require(state == "started", "server is not running")
    flight.getPort
  }

  /** Returns the effective Flight location accepted by public clients.
    *
    * @return gRPC+TLS location
    * @throws IllegalArgumentException if the node is not running
    */
  def location: Location =
    // getOrElse evaluates boundPort only when no public port is configured. With a public port
    // set, this does not check that the server is running.
    Location.forGrpcTls(config.publicHost, config.publicPort.getOrElse(boundPort))

  /** Blocks the current thread while the Flight gRPC server processes requests.
    *
    * @throws IllegalArgumentException if the node is not running
    */
  def awaitTermination(): Unit =
    // The lock is released before awaitTermination() blocks, so another thread can still call
    // close().
    synchronized {
      require(state == "started", "server is not running")
      flight
    }.awaitTermination()

  override def close(): Unit = synchronized {
    // Repeat calls return at once. The state is set before any resource closes, so a failed close
    // is not retried.
    if (state == "closed") return
    state = "closed"
    config.runningWebUrl = None
    var failure: Throwable = null
    // Services that take requests close first. The allocator closes last because the other
    // resources allocate from it.
    Seq[Seq[AutoCloseable]](
      Option(s3).toSeq,
      Option(dashboard).toSeq,
      Option(flight).toSeq,
      union.toSeq,
      Option(steps).toSeq,
      Option(flightThreads).toSeq.map { pool =>
        new AutoCloseable {
          override def close(): Unit = {
            pool.shutdownNow()
            // shutdownNow() interrupts running handlers. If they have not stopped within 10
            // seconds, the timeout is recorded as a close failure.
            require(pool.awaitTermination(10, TimeUnit.SECONDS), "Flight handlers failed to stop")
          }
        }
      },
      Option(engine).toSeq,
      Seq(config),
      Option(allocator).toSeq
    ).flatten.foreach { resource =>
      // Every resource gets closed even when an earlier one fails. The first failure is thrown,
      // and later ones are added to it as suppressed.
      try resource.close()
      catch {
        case error if NonFatal(error) =>
          if (failure == null) failure = error else failure.addSuppressed(error)
      }
    }
    if (failure != null) throw failure
  }
}

object DacpServer {
  /** Creates a builder for an embeddable node. */
  def builder(): Builder = new Builder

  /** Single-use builder whose source configuration is mutually exclusive. */
  final class Builder private[DacpServer] () {
    private var file: Option[Path] = None
    private var supplied: Option[Config] = None
    private var catalogInstance: Option[DataCatalog] = None
    /**
     * Pairs the environment with whether the configuration takes ownership of it.
     */
    private var pluginInstance: Option[(PluginEnvironment, Boolean)] = None
    private var built = false

    /** Installs an explicit runtime plugin environment into the selected
      * configuration source.
      *
      * @param value explicit environment reused by all configuration sources
      * @param owned whether the configuration takes ownership of the environment
      * @return this builder
      */
    def plugins(value: PluginEnvironment, owned: Boolean = false): Builder = {
      require(!built && value != null, "invalid plugins or reused builder")
      pluginInstance = Some(value -> owned)
      this
    }

    /** Selects a configuration file by path. */
    def configFile(path: String): Builder = configFile(Path.of(path))

    /** Selects a configuration file by path. */
    def configFile(path: Path): Builder = {
      // configFile and config clear each other, so the last call wins.
      require(!built, "builder already used")
      file = Some(path)
      supplied = None
      this
    }

    /** Selects an already loaded server-owned configuration. */
    def config(value: Config): Builder = {
      require(!built, "builder already used")
      supplied = Some(value)
      file = None
      this
    }

    /** Installs a caller-owned catalog into the selected configuration source.
      *
      * @param value explicit catalog reused by every configuration source
      * @return this builder
      */
    def catalog(value: DataCatalog): Builder = {
      require(!built && value != null, "invalid catalog or reused builder")
      catalogInstance = Some(value)
      this
    }

    /** Builds an unstarted server and transfers accepted configuration ownership.
      *
      * A configuration file is loaded with the selected catalog and plugins. A
      * supplied configuration has them installed into it.
      *
      * @return unstarted, explicitly closeable server instance
      * @throws IllegalArgumentException if source, catalog, or builder use is invalid
      */
    def build(): DacpServer = {
      require(!built, "builder already used")
      require(file.isDefined || supplied.isDefined, "configFile or config required")
      val config = supplied match {
        case Some(c) =>
          // Catalog and plugins are only applied when they were explicitly set on the builder.
          catalogInstance.foreach(c.installCatalog)
          pluginInstance.foreach { case (p, owned) => c.installPlugins(p, owned) }
          c
        case None    =>
          Config.load(file.get, catalogInstance, pluginInstance.map(_._1), pluginInstance.exists(_._2))
      }
      // This is set only after loading succeeds, so if Config.load throws, the builder can still
      // be used.
      built = true
      new DacpServer(config)
    }
  }
}
