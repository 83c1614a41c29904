/*
 * Serves a read-only HTTP dashboard for a node, with its listener settings parsed and validated by
 * NodeWebSettings. NodeDashboard binds a JDK HttpServer on a bounded four-thread pool. It routes
 * every GET either to a JSON API (overview, datasets, S3 status, paged history, execution detail)
 * or to a fixed table of bundled assets, and sets security headers first on every request.
 * Execution detail comes from graph, which copies a history record and adds YAML renderings, child
 * step records, a step, port and output view, and a logical plan. The server binds on construction
 * but serves only after start, and close stops it once.
 */
package dacp
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import dacp.union.{Json, YamlDocument}
import java.net.{InetSocketAddress, URI}
import java.util.concurrent.{ArrayBlockingQueue, ThreadPoolExecutor, TimeUnit}
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal
import xstream.engine.RecordedJobGraph
import xstream.execution.OperatorExecutor

/**
 * Validated when constructed, so a bad value fails with IllegalArgumentException wherever it is
 * built, including from read. When port is None, bindPort derives it from the Flight port.
 */
case class NodeWebSettings(
    enabled: Boolean = true,
    host: String = "0.0.0.0",
    port: Option[Int] = None,
    publicHost: Option[String] = None
) {
  // An explicit port of 0 is accepted; the bound port is then whatever the socket is given, which
  // is why NodeDashboard.port reads it back from the server.
  require(
    host.nonEmpty && port.forall(p => p >= 0 && p <= 65535),
    "invalid web address"
  )
  // The value is rendered into the http:// dashboard URL, so keep it
  // strictly to host syntax rather than embedding arbitrary URI structure.
  require(
    publicHost.forall(h =>
      h.nonEmpty && !h.exists(_.isWhitespace) && !h.exists("/?#@".contains(_))
    ),
    "invalid web.public_host"
  )
  /**
   * Without web.port the dashboard sits 1000 above the Flight port, so Flight 8815 gives 9815.
   * Flight 64535 gives 65535, the last valid value, and anything higher fails the require.
   */
  def bindPort(flightPort: Int): Int = {
    val p = port.getOrElse(flightPort + 1000)
    require(
      p >= 0 && p <= 65535,
      "set web.port when Flight port exceeds 64535"
    )
    p
  }
}
object NodeWebSettings {
  /**
   * An absent section yields all defaults. A present one must be a map that holds only the four
   * known keys, each of the right type; otherwise require throws.
   */
  def read(raw: Option[Any]): NodeWebSettings = raw.map { value =>
    require(value.isInstanceOf[java.util.Map[_, _]], "web must be a mapping")
    // Casting does not check key types, but a non-string key cannot pass the subset check below.
    val m = value
      .asInstanceOf[java.util.Map[String, Any]]
      .asScala
      .toMap
    require(
      m.keySet.subsetOf(Set("enabled", "host", "port", "public_host")),
      "unknown web setting"
    )
    require(
      m.get("enabled").forall(_.isInstanceOf[Boolean]),
      "web.enabled must be a boolean"
    )
    require(
      m.get("host").forall(_.isInstanceOf[String]),
      "web.host must be a string"
    )
    // Long is accepted because YAML loaders may produce it. A Long outside Int range then fails in
    // toInt with NumberFormatException, itself an IllegalArgumentException.
    require(
      m.get("port")
        .forall(v =>
          v.isInstanceOf[Int] ||
            v.isInstanceOf[Long]
        ),
      "web.port must be an integer"
    )
    require(
      m.get("public_host").forall(_.isInstanceOf[String]),
      "web.public_host must be a string"
    )
    // An absent enabled key gives true through forall; a present one gives its own value.
    NodeWebSettings(
      m.get("enabled").forall(_.asInstanceOf[Boolean]),
      m.get("host").map(_.toString).getOrElse("0.0.0.0"),
      m.get("port").map(_.toString.toInt),
      m.get("public_host").map(_.toString)
    )
  }.getOrElse(NodeWebSettings())
}

/**
 * live returns current telemetry snapshots that are overlaid on matching union executions in
 * graph; s3Status is returned unchanged by /api/s3.
 */
private[dacp] final class NodeDashboard(
    config: Config,
    flightPort: Int,
    startedAt: Long,
    live: () => Vector[JsonNode],
    s3Status: () => JsonNode
) extends AutoCloseable {
  /**
   * Creating the server with an address binds it at once, so a taken port fails the constructor,
   * not start. 16 is the connection backlog.
   */
  private val server = HttpServer.create(
    new InetSocketAddress(config.web.host, config.web.bindPort(flightPort)),
    16
  )
  /**
   * A fixed pool of four threads with 64 queue slots. With AbortPolicy, work beyond that is
   * rejected rather than queued without bound.
   */
  private val threads = new ThreadPoolExecutor(
    4,
    4,
    0L,
    TimeUnit.MILLISECONDS,
    new ArrayBlockingQueue[Runnable](64),
    new ThreadPoolExecutor.AbortPolicy()
  )
  /**
   * Lets close run its shutdown only once, even if it is called concurrently.
   */
  private val closed = new AtomicBoolean()
  private val origin = new URI(
    "dacp",
    null,
    config.publicHost,
    flightPort,
    null,
    null,
    null
  ).toASCIIString
  /**
   * Only these exact raw paths reach the classpath lookup under /node-web, so request text never
   * becomes part of a resource name. The second value is the Content-Type; text types without a
   * charset get utf-8 added when sent.
   */
  private val files = Map(
    "/" -> ("index.html", "text/html"),
    "/s3" -> ("s3.html", "text/html"),
    "/s3.js" -> ("s3.js", "text/javascript"),
    "/datasets" -> ("datasets.html", "text/html"),
    "/datasets.js" -> ("datasets.js", "text/javascript"),
    "/job" -> ("job.html", "text/html; charset=utf-8"),
    "/job.js" -> ("job.js", "text/javascript; charset=utf-8"),
    "/app.js" -> ("app.js", "text/javascript"),
    "/duration.js" -> ("duration.js", "text/javascript"),
    "/attempts.js" -> ("attempts.js", "text/javascript"),
    "/dag.js" -> ("dag.js", "text/javascript"),
    "/execution-info.js" -> (
      "execution-info.js",
      "text/javascript; charset=utf-8"
    ),
    "/job-script.js" -> ("job-script.js", "text/javascript"),
    "/style.css" -> ("style.css", "text/css"),
    "/vendor/g6-5.1.1.min.js" -> (
      "vendor/g6-5.1.1.min.js",
      "text/javascript"
    ),
    "/vendor/G6-LICENSE.txt" -> ("vendor/G6-LICENSE.txt", "text/plain"),
    "/assets/dacp-favicon.png" -> ("dacp-favicon.png", "image/png"),
    "/favicon.ico" -> ("dacp-favicon.ico", "image/x-icon"),
    "/assets/dacp-logo.png" -> ("dacp-logo.png", "image/png"),
    "/assets/dacp-mark.svg" -> ("dacp-mark.svg", "image/svg+xml")
  )

  // The executor must be set before start; one root context sends every path through handle.
  server.setExecutor(threads); server.createContext("/", handle _)
  /**
   * Reads the port actually bound, which differs from the setting when port 0 was configured.
   */
  def port: Int = server.getAddress.getPort
  def publicUrl: String = new URI(
    "http",
    null,
    config.web.publicHost.getOrElse(config.publicHost),
    port,
    "/",
    null,
    null
  ).toASCIIString
  /**
   * The log line shows the bind host, not the public one.
   */
  def start(): Unit = {
    server.start()
    LoggerFactory
      .getLogger("dacp.Main")
      .info(s"dacp dashboard listening on http://${config.web.host}:$port")
  }
  /**
   * The length is known up front, so the response has a fixed length. Headers must be set before
   * sendResponseHeaders. The exchange is closed by handle's finally, not here.
   */
  private def send(
      e: HttpExchange,
      status: Int,
      bytes: Array[Byte],
      kind: String
  ): Unit = {
    e.getResponseHeaders.set("Content-Type", kind)
    e.sendResponseHeaders(status, bytes.length)
    e.getResponseBody.write(bytes)
  }
  private def json(
      e: HttpExchange,
      status: Int,
      value: JsonNode
  ): Unit =
    send(
      e,
      status,
      Json.mapper.writeValueAsBytes(value),
      "application/json; charset=utf-8"
    )
  /**
   * The body is {"error": message} with the given status.
   */
  private def error(e: HttpExchange, status: Int, message: String): Unit =
    json(e, status, Json.obj().put("error", message))
  /**
   * Example: kind "union_execution" gives "union", as does any record with a non-empty union_id;
   * kind "job" without one gives "client".
   */
  private def executionSource(record: JsonNode): String =
    if (record.path("kind").asText.startsWith("union_") || record.path("union_id").asText.nonEmpty) "union" else "client"
  /**
   * Adds the field to a deep copy, so the caller's record is left as it was.
   */
  private def withSource(record: JsonNode): ObjectNode = {
    val n = record.deepCopy[ObjectNode]()
    n.put("execution_source", executionSource(record)); n
  }
  private def values(n: JsonNode): Vector[JsonNode] =
    if (n.isArray) n.elements.asScala.toVector else Vector.empty
  /**
   * Every field is added to n, a copy; the stored record is only read. State from a live overlay
   * affects the step states below because they read n, not record.
   */
  private def graph(record: JsonNode): JsonNode = {
    val n = withSource(record)
    // Stored job_yaml text wins; otherwise task_definitions, or the whole record, is dumped as
    // YAML.
    n.put(
      "definition_yaml",
      if (record.has("job_yaml")) record.path("job_yaml").asText
      else
        YamlDocument.dump(
          if (record.has("task_definitions")) record.path("task_definitions")
          else record
        )
    )
    n.put(
      "execution_policy_yaml",
      YamlDocument.dump(record.path("execution_policy").deepCopy())
    )
    n.put(
      "effective_execution_policy_yaml",
      if (record.path("effective_execution_policy").isObject)
        YamlDocument.dump(record.path("effective_execution_policy"))
      else ""
    )
    // Shows the submitted and effective policies side by side; a missing one renders as an empty
    // mapping.
    val policyView = Json.obj()
    policyView.set(
      "submitted",
      if (record.has("execution_policy"))
        record.path("execution_policy")
      else Json.obj()
    )
    policyView.set(
      "effective",
      if (record.has("effective_execution_policy"))
        record.path("effective_execution_policy")
      else Json.obj()
    )
    n.put("policy_yaml", YamlDocument.dump(policyView))
    // Children are matched against this id through either parent field, and it is republished as
    // job_id at the end.
    val id = n.path("record_id").asText
    // Live union executions overlay their current telemetry on the record.
    val current = live()
      .find(
        _.path("execution_id").asText == n
          .path("execution_id")
          .asText
      )
      .filter(_ => n.path("kind").asText == "union_execution")
    // Overlay fields overwrite same-named record fields, and observed_at_ms below then uses the
    // current time.
    current.foreach(_.fields.asScala.foreach(e => n.set(e.getKey, e.getValue)))
    val children = config.executionHistory.store.records.filter(c =>
      c.path("parent_record_id")
        .asText == id || c.path("parent_execution_id").asText == id
    )
    // Ordered by creation time, then record_id, so equal timestamps still list in a fixed order.
    val stepRecords = n.putArray("step_records")
    children
      .sortBy(c =>
        (c.path("created_at_ms").asLong, c.path("record_id").asText)
      )
      .foreach(c => stepRecords.add(withSource(c)))
    val steps = n.putArray("graph_steps")
    val outputs = n.putObject("graph_outputs")
    val ports = Json.obj()
    // values returns empty unless the node is an array, so a missing or object task_definitions
    // leads to the fallbacks below.
    var definitions = values(record.path("task_definitions"))
    if (definitions.isEmpty && record.has("job_yaml")) {
      try {
        // A malformed stored script degrades rendering instead of failing
        // the request.
        val graph = RecordedJobGraph(record.path("job_yaml").asText)
        definitions = values(graph.path("steps")).map { task =>
          // Recorded inputs are a list of bindings; key them by port like
          // stored task definitions.
          val d = task.deepCopy[ObjectNode](); d.put("node", origin)
          // Example: binding {port:"in", task:"a", output_port:"result"} becomes inputs.in =
          // {task:"a", port:"result"}, the shape the step loop reads.
          val bindings = task.path("inputs")
          val inputs = d.putObject("inputs")
          bindings.elements.asScala.foreach { b =>
            inputs
              .putObject(b.path("port").asText)
              .put("task", b.path("task").asText)
              .put("port", b.path("output_port").asText)
          }; d
        }
        graph
          .path("outputs")
          .fields
          .asScala
          .foreach(e => outputs.set(e.getKey, e.getValue))
      } catch { case NonFatal(_) => n.put("graph_error", "Stored script cannot be rendered") }
    }
    // Records without task definitions render their single task from the
    // record's own fields.
    if (definitions.isEmpty && record.has("task_id")) {
      // The title falls back to task_id; inputs become an empty object when the record has none.
      val d = Json
        .obj()
        .put("id", record.path("task_id").asText)
        .put("title", record.path("title").asText(record.path("task_id").asText))
        .put("operator", record.path("operator").asText)
      if (record.path("inputs").isObject)
        d.set("inputs", record.path("inputs"))
      else d.putObject("inputs")
      if (record.path("output_routes").isObject)
        d.set("output_routes", record.path("output_routes"))
      definitions = Vector(d)
    }
    // Decides whether an input binding draws on a step in this graph (local) or on another node
    // (remote).
    val localIds = definitions.map(_.path("id").asText).toSet
    definitions.foreach { d =>
      val task = d.path("id").asText
      // The latest child for this task by creation, then update time; it supplies state and ports.
      val child = children
        .filter(_.path("task_id").asText == task)
        .sortBy(c =>
          (
            c.path("created_at_ms").asLong,
            c.path("updated_at_ms").asLong
          )
        )
        .lastOption
      // Precedence: the skipped list, then the record's steps map (falling back to the overall
      // state), then the child's state. Without a child, a running or accepted record shows
      // "unknown", since step progress is not known; other overall states are copied.
      val state =
        if (
          n.path("skipped_steps").elements.asScala.exists(_.asText == task)
        ) "skipped"
        else if (n.path("steps").isObject)
          n.path("steps").path(task).asText(n.path("state").asText)
        else
          child
            .map(_.path("state").asText)
            .getOrElse(
              if (Set("running", "accepted").contains(n.path("state").asText))
                "unknown"
              else n.path("state").asText
            )
      val t = steps
        .addObject()
        .put("id", task)
        .put("title", d.path("title").asText(task))
        .put("operator", d.path("operator").asText)
        .put("node", d.path("node").asText(origin))
        .put("node_identity", "local")
        .put("state", state)
      val bindings = t.putArray("inputs")
      d.path("inputs").fields.asScala.foreach { e =>
        val raw = e.getValue
        val b =
          if (raw.isTextual) {
            // Text bindings are "task:port"; the limit of 2 keeps later colons in the port. "a"
            // gives port "result", and "a:b:c" gives task a, port "b:c".
            val parts = raw.asText.split(":", 2)
            Json
              .obj()
              .put("task", parts(0))
              .put("port", if (parts.length == 2) parts(1) else "result")
          } else raw
        val v = bindings
          .addObject()
          .put("port", e.getKey)
          .put("view", b.path("view").asText("bytes"))
        // An explicit uri wins. A local task becomes a task and output_port edge. Anything else is
        // marked remote, with origin defaulting to "upstream", so its label reads like "upstream /
        // a.result".
        if (b.has("uri")) v.put("uri", b.path("uri").asText)
        else if (localIds(b.path("task").asText))
          v.put("task", b.path("task").asText)
            .put("output_port", b.path("port").asText)
        else
          v.put("remote", true)
            .put("upstream_origin", b.path("origin").asText("upstream"))
            .put("upstream_task", b.path("task").asText)
            .put("upstream_port", b.path("port").asText)
            .put(
              "uri",
              s"${b.path("origin").asText("upstream")} / ${b.path("task").asText}.${b.path("port").asText}"
            )
      }
      // Each declared output route becomes a graph output keyed "task.port".
      d.path("output_routes")
        .fieldNames
        .asScala
        .foreach(port =>
          outputs.putObject(s"$task.$port").put("task", task).put("port", port)
        )
      child.foreach(c =>
        c.path("ports").fields.asScala.foreach { e =>
          // The -1 limit keeps empty trailing parts, so "outputs/" counts as two parts.
          // "outputs/x" is stored as "t/outputs/x"; "t/outputs/x" is kept only when t is this
          // task.
          val parts = e.getKey.split("/", -1)
          // Child ports are keyed by direction and port, optionally prefixed
          // by the task id; only this task's ports are kept.
          if (parts.length == 2 && Set("inputs", "outputs").contains(parts(0)))
            ports.set(s"$task/${e.getKey}", e.getValue)
          else if (
            parts.length == 3 && parts(0) == task && Set("inputs", "outputs")
              .contains(parts(1))
          )
            ports.set(e.getKey, e.getValue)
        }
      )
      // Top-level ports without a task path belong only to a single-step
      // graph.
      if (
        definitions.size == 1 && !n
          .path("ports")
          .fieldNames
          .asScala
          .exists(_.contains(s"$task/"))
      )
        // Prefixes the record's own untasked port keys with the only task's id.
        n.path("ports").fields.asScala.foreach { e =>
          ports.set(s"$task/${e.getKey}", e.getValue)
        }
    }
    // Record ports already keyed by task, direction and port are kept as is.
    n.path("ports").fields.asScala.filter(_.getKey.count(_ == '/') == 2).foreach { e => ports.set(e.getKey, e.getValue) }
    // Plain records declare no routes, so outputs come from port keys instead. "t/outputs/p" adds
    // "t.p" only if t is local and not already listed; the split limit keeps slashes in p.
    if (!record.has("task_definitions") && !record.has("job_yaml"))
      ports
        .fieldNames
        .asScala
        .filter(_.contains("/outputs/"))
        .foreach { key =>
          val parts = key.split("/", 3)
          if (
            localIds(parts(0)) &&
            !outputs.elements.asScala.exists(v =>
              v.path("task").asText == parts(0) &&
                v.path("port").asText == parts(2)
            )
          )
            outputs
              .putObject(s"${parts(0)}.${parts(2)}")
              .put("task", parts(0))
              .put("port", parts(2))
        }
    // A locally consumed output is an input to its consumer, not a sink.
    val consumed = steps.elements.asScala.flatMap(t =>
      t.path("inputs").elements.asScala.filter(_.has("task")).map { b =>
        (
          b.path("task").asText,
          b.path("output_port").asText
        )
      }
    ).toSet
    // Copied to a vector first, so removal does not change the map while it is iterated. Example:
    // step b reading a.result removes output "a.result".
    outputs.fields.asScala.toVector
      .filter(e =>
        consumed.contains(
          (
            e.getValue.path("task").asText,
            e.getValue.path("port").asText
          )
        )
      )
      .foreach(e => outputs.remove(e.getKey))
    val nodes = n.putObject("graph_nodes")
    // When a live overlay matched, the data is as fresh as now; otherwise the record's last update
    // time is used.
    val node = nodes
      .putObject("local")
      .put("state", n.path("state").asText)
      .put("created_at_ms", n.path("created_at_ms").asLong)
      .put("finished_at_ms", n.path("finished_at_ms").asLong)
      .put(
        "observed_at_ms",
        current
          .map(_ => System.currentTimeMillis)
          .getOrElse(n.path("updated_at_ms").asLong)
      )
    node.set("ports", ports)
    // Isolated steps carry the runtime fields of their latest child record.
    values(n.path("execution_units")).foreach { unit =>
      // This edits n's own execution_units in place; n is a deep copy, so the stored record is
      // untouched. Only runtime_* fields of the latest matching child are copied.
      if (unit.path("mode").asText == "isolated_step") {
        children
          .filter(_.path("task_id").asText == unit.path("id").asText)
          .sortBy(_.path("created_at_ms").asLong)
          .lastOption
          .foreach(
            _.fields.asScala
              .filter(_.getKey.startsWith("runtime_"))
              .foreach(e => unit.asInstanceOf[ObjectNode].set(e.getKey, e.getValue))
          )
      }
    }
    node.set("execution_units", n.path("execution_units"))
    // Only scripted or defined jobs get a logical plan; single-task records do not.
    if (record.has("job_yaml") || record.has("task_definitions")) {
      // Keep execution status out of the logical plan.
      n.put("logical_yaml", n.path("definition_yaml").asText)
      val logical = n.putObject("logical_plan")
      val logicalSteps = logical.putArray("steps")
      steps.elements.asScala.foreach { t =>
        val copy = t.deepCopy[ObjectNode]()
        // Drops placement and run state, so the plan describes what was asked, not how it ran.
        // params come from the definition, since steps do not carry them.
        Seq("node", "node_identity", "state", "replayed").foreach(copy.remove)
        definitions
          .find(_.path("id").asText == t.path("id").asText)
          .foreach(d =>
            if (d.has("params")) copy.set("params", d.path("params").deepCopy())
          )
        logicalSteps.add(copy)
      }
      logical.set("outputs", outputs.deepCopy())
    }
    // The route label depends only on whether kind starts with "union".
    n.put("job_id", id)
      .put(
        "output_route",
        if (n.path("kind").asText.startsWith("union"))
          "Node → downstream / Union"
        else "Node → client"
      )
    n
  }
  /**
   * Every outcome answers and closes the exchange: 400 for an IllegalArgumentException from any
   * require or parse, 503 for other non-fatal failures.
   */
  private def handle(e: HttpExchange): Unit =
    try {
      val h = e.getResponseHeaders
      // Set before routing, so error responses carry the same headers. The CSP allows only
      // same-origin scripts, styles, images and fetches.
      h.set("Cache-Control", "no-store")
      h.set("X-Content-Type-Options", "nosniff")
      h.set("X-Frame-Options", "DENY")
      h.set("Referrer-Policy", "no-referrer")
      h.set(
        "Content-Security-Policy",
        "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; img-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'"
      )
      // Any method other than GET gets 405 with Allow: GET.
      if (e.getRequestMethod != "GET") {
        h.set("Allow", "GET"); error(e, 405, "read-only dashboard")
      }
      else {
        // Only the history API and the job page accept a query string.
        val path = e.getRequestURI.getRawPath
        // Matching uses the raw, undecoded path, so an encoded form of a route does not match it.
        if (
          path != "/api/history" && path != "/job" &&
          e.getRequestURI.getRawQuery != null
        ) {
          error(e, 400, "unexpected query parameters")
        }
        else path match {
        case "/api/overview" =>
          // Reserved tasks are capacity minus free permits: capacity 8 with 3 permits free reports
          // 5.
          val n = Json
            .obj()
            .put("web_url", publicUrl)
            .put("flight_uri", origin)
            .put("started_at_ms", startedAt)
            .put("uptime_ms", System.currentTimeMillis - startedAt)
            .put("capacity", config.maxConcurrentTasks)
            .put(
              "reserved_tasks",
              config.maxConcurrentTasks -
                config.taskSlots.availablePermits()
            )
          n.set("resources", NodeResources.snapshot())
          val executors = n.putArray("executors")
          config
            .plugins
            .services(classOf[OperatorExecutor])
            .foreach(executor => executors.add(executor.id))
          json(
            e,
            200,
            n
          )
        case "/api/datasets" =>
          val n = Json.obj()
          val a = n.putArray("datasets")
          config.datasetInfos().foreach(d =>
            a.addObject()
              .put("name", d.name)
              .put("uri", s"$origin/${d.name}")
              .put("description", d.description)
          )
          json(e, 200, n)
        case "/api/s3" =>
          json(e, 200, s3Status())
        case "/api/history" =>
          // An absent or empty query gives no parts, so the defaults apply.
          val parts = Option(e.getRequestURI.getRawQuery)
            .filter(_.nonEmpty)
            .map(_.split("&").toVector)
            .getOrElse(Vector.empty)
          // The regex admits any digit string. "offset=99999999999" passes it but fails toInt with
          // NumberFormatException, which becomes a 400.
          require(
            parts.forall(
              _.matches(
                "(offset|limit)=[0-9]+|source=(all|client|union)"
              )
            ),
            "invalid history query"
          )
          val pairs = parts.map(_.split("=", 2))
          // A repeated key such as limit=5&limit=6 is rejected rather than letting one value win.
          require(
            pairs.map(_(0)).distinct.size == pairs.size,
            "duplicate history query"
          )
          val query = pairs.map(p => (p(0), p(1))).toMap
          val offset = query.getOrElse("offset", "0").toInt
          val limit = query.getOrElse("limit", "100").toInt
          // Example: offset=200&limit=50 returns entries 200 to 249 of the newest-first list; an
          // offset past the end gives an empty list.
          require(
            offset >= 0 && limit > 0 && limit <= 1000,
            "invalid history page"
          )
          val source = query.getOrElse("source", "all")
          // Lists only top-level executions: task kinds and records with a parent are left out.
          // Ties in time are broken by record_id.
          val records =
            config
              .executionHistory
              .store
              .records
              .filter(r =>
                !Set("job_task", "union_task").contains(
                  r.path("kind").asText
                ) && r.path("parent_record_id").asText.isEmpty &&
                  r.path("parent_execution_id").asText.isEmpty
              )
              .filter(r => source == "all" || executionSource(r) == source)
              .sortBy(r =>
                (-r.path("created_at_ms").asLong, r.path("record_id").asText)
              )
              .slice(offset, offset + limit)
          val n = Json.obj().put("source", source)
          val a = n.putArray("records"); records.foreach(r => a.add(withSource(r)))
          json(e, 200, n)
        // The id is the raw remainder of the path and is not URL-decoded before lookup.
        case p if p.startsWith("/api/executions/") =>
          config
            .executionHistory
            .get(p.stripPrefix("/api/executions/")) match {
              case Some(record) => json(e, 200, graph(record))
              case None         => error(e, 404, "execution not found")
            }
        case path =>
          files.get(path) match {
            case Some((file, kind)) =>
              // The asset is read from the classpath on each request. A missing one trips require
              // and is answered with 400.
              val bytes = getClass.getResourceAsStream(s"/node-web/$file")
              require(bytes != null, "missing dashboard asset")
              try send(
                  e,
                  200,
                  bytes.readAllBytes(),
                  if (kind.startsWith("text/") && !kind.contains("charset=")) s"$kind; charset=utf-8" else kind
                )
              finally bytes.close()
            case None => error(e, 404, "not found")
          }
        }
      }
    } catch {
      // If the response was already partly sent, the error reply itself can fail; that second
      // failure is dropped so the finally still closes the exchange.
      case _: IllegalArgumentException => error(e, 400, "invalid request")
      case NonFatal(_) =>
        try error(e, 503, "node metadata unavailable")
        catch { case NonFatal(_) => () }
    } finally e.close()
  /**
   * stop(0) does not wait for open exchanges, and shutdownNow interrupts running handlers.
   */
  override def close(): Unit =
    if (closed.compareAndSet(false, true)) { server.stop(0); threads.shutdownNow() }
}
