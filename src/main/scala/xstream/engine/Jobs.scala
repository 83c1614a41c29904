/*
 * Turns job YAML into a JobPlan. The top-level mapping is checked for its allowed keys, and each
 * step is parsed into a Task and validated. Outputs become label -> (step, port), and every
 * upstream or output reference must name a parsed step. An input is either "step:port" text or an
 * {uri, view} mapping, while item_source steps keep their read in params, which readBinding turns
 * into an InputBinding. resolveReads and authorizeSource later rewrite and gate those URIs.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.YamlDocument
import scala.jdk.CollectionConverters.*
import xstream.data.{Data, ItemSql}

/** Job YAML: parsing, read bindings of item_source steps and per-step checks. */
object Jobs:
  /** The built-in reader operator: params uri, view, sql, selection. */
  val ItemSource = "item_source@1"
  /** The built-in operator that streams an output to a client. */
  val ClientSink = "client_sink@1"

  /**
   * Starts with a letter or digit and is at most 128 characters: "load_1" passes, "_load" and
   * "a:b" fail.
   */
  private val Id = "[A-Za-z0-9][A-Za-z0-9_.-]{0,127}"
  /**
   * name@version, each side starting with a letter, digit, "_" or "-": "csv.reader@1" passes,
   * "reader" fails.
   */
  private val Reference = "[A-Za-z0-9_-][A-Za-z0-9_.-]*@[A-Za-z0-9_-][A-Za-z0-9_.-]*"

  def parse(yaml: String): JobPlan =
    val n = YamlDocument.parse(yaml)
    require(n.isObject, "job must be a mapping")
    val keys = n.fieldNames.asScala.toSet
    require(keys.subsetOf(Set("name", "steps", "outputs")) && n.path("steps").isArray, "job requires steps and allows name and outputs")
    val name = if n.has("name") then { require(n.path("name").isTextual, "job name must be a string"); n.path("name").asText } else "job"
    val steps = n.path("steps").elements.asScala.map(step).toVector
    require(steps.nonEmpty, "job has no steps")
    require(steps.map(_.id).distinct.size == steps.size, "duplicate step id")
    // Each output value must be "step:port" text and each label must match Id.
    val outputs = Option(n.get("outputs")).map { o =>
      require(o.isObject, "outputs must be a mapping")
      o.fields.asScala.map { e =>
        require(e.getKey.matches(Id) && e.getValue.isTextual, "invalid output")
        e.getKey -> reference(e.getValue.asText)
      }.toMap
    }.getOrElse(Map.empty)
    val ids = steps.map(_.id).toSet
    steps.foreach(t => t.inputs.values.flatMap(_.task).foreach(up => require(ids(up), s"unknown upstream step: $up")))
    outputs.values.foreach((s, _) => require(ids(s), s"unknown output step: $s"))
    JobPlan(steps, outputs, name)

  private def reference(text: String): (String, String) =
    // The -1 limit keeps trailing empty parts, so "a:" yields an empty port that fails Id, and
    // "a:b:c" has three parts and fails.
    val p = text.split(":", -1)
    require(p.length == 2 && p.forall(_.matches(Id)), s"expected step:port, got $text")
    (p(0), p(1))

  private def step(s: JsonNode): Task =
    require(s.isObject, "step must be a mapping")
    val keys = s.fieldNames.asScala.toSet
    require(Set("id", "operator").subsetOf(keys) && keys.subsetOf(Set("id", "operator", "params", "inputs", "node", "title", "description")),
      "step requires id and operator and allows params, inputs, node, title, description")
    def text(k: String) = Option(s.get(k)).map { v => require(v.isTextual, s"$k must be a string"); v.asText }
    // Only the type of operator is checked here; validate applies the name@version pattern.
    require(s.path("operator").isTextual, "FORBIDDEN: remote workers require public versioned operators")
    val params = Option(s.get("params")).getOrElse(Data.mapper.createObjectNode())
    require(params.isObject, "params must be a mapping")
    val inputs = Option(s.get("inputs")).map { i =>
      require(i.isObject, "inputs must be a mapping")
      i.fields.asScala.map { e =>
        val b = e.getValue
        // Text is a step reference; a mapping is an item read whose view is "auto" when the key is
        // absent.
        e.getKey -> (
          if b.isTextual then
            val (task, port) = reference(b.asText)
            InputBinding(task = Some(task), port = port)
          else
            require(b.isObject && b.path("uri").isTextual && b.fieldNames.asScala.toSet.subsetOf(Set("uri", "view")), "input must be step:port or {uri, view}")
            InputBinding(uri = Some(b.path("uri").asText), view = b.path("view").asText("auto"))
        )
      }.toMap
    }.getOrElse(Map.empty)
    // Params become a LinkedHashMap, keeping the YAML key order.
    val t = Task(text("id").get, inputs, s.path("operator").asText,
      Data.mapper.convertValue(params, classOf[java.util.LinkedHashMap[String, Object]]),
      description = text("description"), title = text("title"), node = text("node"))
    validate(t)
    t

  /** Item URIs written as absolute paths ("/ds/item") are placed on the given node. */
  def resolveReads(plan: JobPlan, origin: String): JobPlan =
    // Only absolute paths get the node origin prepended, so "/ds/item" becomes origin +
    // "/ds/item"; other URIs pass unchanged.
    def resolve(u: String) = if u.startsWith("/") then dacp.DacpUri.origin(origin) + u else u
    plan.copy(steps = plan.steps.map { t =>
      // Copies params so the original task's map is not modified.
      val params = java.util.LinkedHashMap[String, Any](t.params)
      if t.operator == ItemSource then Option(params.get("uri")).foreach(u => params.put("uri", resolve(u.toString)))
      // Rewrites both the item_source uri param and the uri of item inputs on any step.
      t.copy(params = params, inputs = t.inputs.map((k, b) => k -> b.copy(uri = b.uri.map(resolve))))
    })

  /** The read of an item_source step, from its params. */
  def readBinding(t: Task): Option[InputBinding] =
    if t.operator != ItemSource then None
    else
      val p = t.params
      def text(k: String) = Option(p.get(k)).map { v => require(v.isInstanceOf[String], s"item_source $k must be a string"); v.toString }
      // Without a uri this yields None, which validate rejects for item_source.
      text("uri").map { u =>
        InputBinding(
          uri = Some(u),
          view = text("view").getOrElse(if p.containsKey("sql") then "records" else "auto"),
          scan = text("sql").map(ItemSql.parse),
          selection = Option(p.get("selection")).map(Data.mapper.valueToTree[JsonNode](_))
        )
      }

  def validate(t: Task): Unit =
    require(t.id.matches(Id), "invalid step id")
    require(t.operator.matches(Reference), "operator must be a name@version reference")
    t.inputs.keys.foreach(p => require(p.matches(Id), "invalid input port"))
    if t.operator == ItemSource then
      // Rejects any param key other than the four read settings.
      require(t.params.keySet.asScala.forall(k => Set("uri", "view", "sql", "selection")(k.toString)), "item_source params are uri, view, sql and selection")
      require(t.inputs.isEmpty, "item_source has no inputs")
      require(readBinding(t).nonEmpty, "item_source requires uri")

  /** An item_source step may read only under task_input_prefixes when they are set. */
  def authorizeSource(env: EngineEnvironment, t: Task): Unit =
    // context: and absolute-path URIs skip the check. Other URIs must lie within one of the
    // configured prefixes, and an empty prefix list allows every URI.
    readBinding(t).flatMap(_.uri).filterNot(u => u.startsWith("context:") || u.startsWith("/")).foreach { u =>
      require(env.taskInputPrefixes.isEmpty || env.taskInputPrefixes.exists(dacp.DacpUri.within(u, _)), "FORBIDDEN: task input URI prefix denied")
    }
