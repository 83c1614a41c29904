/*
 * Infers output stream descriptors for every step of a job plan, running each step's inference on
 * the local node or on an allowed peer. `plan` validates the plan and resolves its reads, then
 * hands `propagate` a callback that picks a node for each step and records it in a shared
 * placement map. Local steps go to `task`, which reads item metadata from the source node for read
 * bindings or otherwise runs the operator's inference in Docker. Remote steps are serialized with
 * `taskJson` and sent as a "dacp.infer" action. `parseTask` rebuilds a single task from that JSON
 * shape.
 */
package dacp

import java.util.concurrent.TimeUnit
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.protobuf.ByteString
import dacp.protocol.Metadata
import org.apache.arrow.flight._
import org.apache.arrow.memory.BufferAllocator
import xstream.connector.dacp.wire.ArrowViewWire
import xstream.data._
import xstream.engine._
import xstream.execution._
import xstream.operator.inference._
import scala.jdk.CollectionConverters._
import Data.mapper

object WorkflowInference {

  /**
   * Each step becomes an InferenceNode whose input ports map to (producer step id, producer port)
   * pairs, so the graph can pass upstream descriptors to `infer`.
   */
  def propagate(plan: JobPlan)(infer: (Task, Map[String, StreamDescriptor]) => InferenceResult): JsonNode =
    InferenceGraph.propagate(plan.steps.map(t => InferenceNode(t.id,
      t.inputs.map { case (port, b) =>
        require(b.task.nonEmpty, "workflow inputs must reference step outputs")
        port -> (b.task.get, b.port)
      }, t)), plan.outputs, infer = infer)

  def taskJson(task: Task, inputs: Map[String, StreamDescriptor]): JsonNode = {
    require(task.inlineOperator.isEmpty && task.localOperator.isEmpty, "local operator paths cannot be sent to remote inference")
    // The result is deep-copied into an ObjectNode so that adding "operator" changes only the
    // copy, not the node returned by StructureInference.json.
    val n = StructureInference.json(InferenceRequest(inputs, mapper.valueToTree[JsonNode](task.params))).deepCopy[ObjectNode]()
    n.put("operator", task.operator); n
  }
  def parseTask(n: JsonNode): Task = {
    // The field set must match exactly, so a missing or extra key is rejected.
    require(n != null && n.isObject && n.fieldNames.asScala.toSet == Set("operator", "inputs", "params"), "inference requires operator, inputs and params")
    require(n.path("params").isObject, "inference params must be an object")
    val params = mapper.convertValue(n.path("params"), classOf[java.util.LinkedHashMap[String, Any]])
    require(n.path("operator").isTextual, "remote inference requires a public versioned operator")
    // The rebuilt task has the fixed id "infer" and no input bindings; Jobs.validate checks the
    // operator and params before use.
    val t = Task("infer", Map.empty, n.path("operator").asText, params); Jobs.validate(t); t
  }

  def task(config: Config, allocator: BufferAllocator, t: Task, inputs: Map[String, StreamDescriptor], cancel: StreamCancel): InferenceResult = {
    Jobs.authorizeSource(config, t)
    // The step is wrapped in a one-step plan so resolveReads can derive its read binding. Some
    // means the step is an item source whose metadata lives on a node.
    Jobs.readBinding(Jobs.resolveReads(JobPlan(Vector(t), Map.empty), config.uri("")).steps.head) match {
      case Some(binding) =>
        RepositoryEndpoints.source(config, t.operator)
        require(inputs.isEmpty, "item_source has no inputs")
        require(config.taskInputPrefixes.isEmpty || config.taskInputPrefixes.exists(DacpUri.within(binding.uri.get, _)), "FORBIDDEN: task input URI prefix denied")
        val uri = DacpUri.parse(binding.uri.get)
        // For a path "/ds/a/b", parts is ("ds", "a/b") and the item becomes "/a/b"; a path without
        // a second segment makes parts(1) throw.
        val parts = uri.getPath.stripPrefix("/").split("/", 2)
        val client = cancel.add(NodeConnection.open(config, allocator, binding.uri.get))
        try {
          val info = client.getInfo(FlightDescriptor.path("datasets", parts(0), s"/${parts(1)}"), CallOptions.timeout(15, TimeUnit.SECONDS))
          val meta = Metadata.Item.parseFrom(info.getAppMetadata)
          val view = ItemViews.selectForRead(binding.view, meta.getKind, meta.getViewsList.asScala)
          // A schema is reported only for records with an Arrow schema, after applying any scan to
          // it.
          val schema = if (view == "records" && !meta.getArrowSchema.isEmpty)
            Some(binding.scan.map(_.bind(info.getSchema).outputSchema).getOrElse(info.getSchema)) else None
          // Bytes and records views are answered from metadata alone; other views open a typed
          // stream through a plugin codec.
          if (Set("bytes", "records")(view)) InferenceResult(Map("result" ->
            StreamDescriptor(Set(view), Set(meta.getFormat), schema,
              if (view == "bytes" || schema.nonEmpty) "known" else "unknown")))
          else {
            DatasetPublication.requireUri(config, allocator, binding.uri.get, DatasetPublication.trustedUnion)
            val codec = DataViewSupports.named(config.plugins, view)
            val selection = codec.selection(binding.selection.getOrElse(mapper.createObjectNode()))
            val ticket = Metadata.Ticket.newBuilder().setDataset(parts(0)).setItem(s"/${parts(1)}")
              .setView(view).setSelectionJson(ByteString.copyFrom(mapper.writeValueAsBytes(codec.selectionJson(selection)))).build()
            // The stream is consumed only far enough to inspect it, then cancelled and closed in
            // the finally block so the server stops sending.
            val typed = codec.remoteView(codec.kind, (_, out, c) => {
              val reader = client.getStream(new Ticket(ticket.toByteArray))
              try ArrowViewWire.consume(reader, view, out, c.check)
              finally { reader.cancel("metadata read complete", null); reader.close() }
            }).get.open(selection, new StreamContext(allocator, () => cancel.active()))
            InferenceResult(Map("result" -> DataViewInference.inspect(codec, typed, selection, meta.getFormat, None, () => cancel.active())))
          }
        } finally client.close()
      // Without a read binding, the operator's own inference runs in Docker.
      case None => OperatorInference.withDocker { docker =>
        val op = OperatorLibrary.resolve(config, t.operator, docker)
        OperatorInference.run(config, op, InferenceRequest(inputs, mapper.valueToTree[JsonNode](t.params)), cancel)
      }
    }
  }

  def plan(config: Config, allocator: BufferAllocator, plan: JobPlan, cancel: StreamCancel): JsonNode = {
    RepositoryEndpoints.validate(config, plan, () => cancel.active())
    val local = DacpUri.origin(config.uri(""))
    // Only configured task peers plus this node may host inference.
    val allowed = config.taskPeers.map(DacpUri.node).toSet + local
    val placement = scala.collection.mutable.Map.empty[String, String]
    propagate(Jobs.resolveReads(plan, config.uri(""))) { (t, inputs) =>
      cancel.active()
      // Without an explicit node, a step runs where its first input's producer was placed.
      val target = t.node.map(DacpUri.node).getOrElse(
        t.inputs.toVector.sortBy(_._1).headOption.flatMap(_._2.task).flatMap(placement.get).getOrElse(local))
      require(allowed(target), "FORBIDDEN: inference target not in task_peers")
      // The placement is recorded so that steps fed by this one default to the same node.
      placement(t.id) = target
      if (target == local) task(config, allocator, t, inputs, cancel)
      else {
        val client = cancel.add(NodeConnection.open(config, allocator, target))
        try {
          // The timeout is capped at 120 seconds or the time left, whichever is smaller.
          val results = client.doAction(new Action("dacp.infer", mapper.writeValueAsBytes(taskJson(t, inputs))),
            CallOptions.timeout(math.min(120L, cancel.remainingSeconds), TimeUnit.SECONDS))
          require(results.hasNext, "missing remote inference result")
          // Exactly one result body is accepted, and it must be no larger than
          // StructureInference.MaxBytes.
          val raw = results.next.getBody; require(raw.length <= StructureInference.MaxBytes && !results.hasNext, "invalid remote inference response")
          StructureInference.result(mapper.readTree(raw))
        } finally client.close()
      }
    }
  }
}
