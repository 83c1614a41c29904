package dacp

import java.util.concurrent.{CancellationException, TimeoutException}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.data.Data
import xstream.engine.{ExecutionPolicy, Jobs}
import xstream.execution.{InferenceResult, StreamCancel, StreamDescriptor}
import xstream.operator.inference.{InferenceGraph, InferenceNode}

/** The job rules that runs and inference rest on: parsing, policies, cancellation, propagation. */
class EngineRulesTest:
  private val read = "- {id: read, operator: item_source@1, params: {uri: /demo/readme.txt}}\n"

  @Test def jobParsingRejectsBrokenPlans(): Unit =
    val plan = Jobs.parse(s"steps:\n$read- {id: up, operator: upper@1, inputs: {text: 'read:result'}}\noutputs: {loud: 'up:result'}\n")
    assertEquals(Map("loud" -> ("up", "result")), plan.outputs)
    assertEquals(Some("dacp://h:1/demo/readme.txt"), Jobs.readBinding(Jobs.resolveReads(plan, "dacp://h:1/").steps.head).flatMap(_.uri))
    Seq(s"steps:\n$read$read", s"steps:\n- {id: up, operator: upper@1, inputs: {text: 'nowhere:result'}}\n",
        s"steps:\n$read" + "outputs: {x: 'read'}\n", "steps:\n- {id: up, operator: upper}\n", s"steps:\n$read" + "extra: 1\n",
        "steps:\n- {id: read, operator: item_source@1, params: {path: /x}}\n")
      .foreach(y => assertThrows(classOf[IllegalArgumentException], () => { Jobs.parse(y); () }, y))

  @Test def policiesStayInRange(): Unit =
    val plan = Jobs.parse(s"steps:\n$read")
    def policy(y: String) = ExecutionPolicy.parse(dacp.union.YamlDocument.parse(y), plan)
    assertEquals((Some(30L), 2), { val p = policy("{timeout_seconds: 30, max_retries: 2}"); (p.timeoutSeconds, p.maxRetries) })
    Seq("{timeout_seconds: 0}", "{max_retries: 11}", "{retry: 1}").foreach(y => assertThrows(classOf[IllegalArgumentException], () => policy(y)))

  @Test def cancelReportsTimeoutsAndCancellations(): Unit =
    val timed = StreamCancel(timeoutSeconds = 1)
    Thread.sleep(1100)
    assertThrows(classOf[TimeoutException], () => timed.active())
    assertTrue(timed.cause(IllegalStateException()).isInstanceOf[TimeoutException])
    var stop = false
    val c = StreamCancel(() => stop)
    c.active()
    stop = true
    assertThrows(classOf[CancellationException], () => c.active())
    val closed = StreamCancel()
    closed.close()
    assertThrows(classOf[CancellationException], () => closed.checkState())

  @Test def inferencePropagatesFromProducersToConsumers(): Unit =
    val plan = Jobs.parse(s"steps:\n$read- {id: up, operator: upper@1, inputs: {text: 'read:result'}}\noutputs: {loud: 'up:result'}\n")
    val bytes = StreamDescriptor(Set("bytes"), Set("txt"), None, "known")
    var seen = Map.empty[String, Map[String, StreamDescriptor]]
    val n = WorkflowInference.propagate(plan) { (t, inputs) => seen += t.id -> inputs; InferenceResult(Map("result" -> bytes)) }
    assertEquals(Map("text" -> bytes), seen("up"))
    assertEquals("txt", n.path("outputs").path("loud").path("formats").get(0).asText)
    assertThrows(classOf[IllegalArgumentException], () => InferenceGraph.propagate(Vector(InferenceNode("up", Map("text" -> ("read", "other")), plan.steps(1))),
      Map.empty, (_, _) => InferenceResult(Map.empty)))
