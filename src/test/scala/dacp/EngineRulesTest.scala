/*
 * Checks job YAML parsing, read-URI resolution and execution policy parsing directly, with no node
 * running.
 */
package dacp

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.engine.{ExecutionPolicy, Jobs}

/** The job rules that runs and inference rest on: parsing and policies. */
class EngineRulesTest:
  private val read = "- {id: read, operator: item_source@1, params: {uri: /demo/readme.txt}}\n"

  @Test def jobParsingRejectsBrokenPlans(): Unit =
    val plan = Jobs.parse(s"steps:\n$read- {id: up, operator: upper@1, inputs: {text: 'read:result'}}\noutputs: {loud: 'up:result'}\n")
    assertEquals(Map("loud" -> ("up", "result")), plan.outputs)
    assertEquals(Some("dacp://h:1/demo/readme.txt"), Jobs.readBinding(Jobs.resolveReads(plan, "dacp://h:1/").steps.head).flatMap(_.uri))
    // Each of these YAML texts must be rejected by Jobs.parse; the YAML itself is the assertion
    // message, so a failure shows which case passed.
    Seq(s"steps:\n$read$read", s"steps:\n- {id: up, operator: upper@1, inputs: {text: 'nowhere:result'}}\n",
        s"steps:\n$read" + "outputs: {x: 'read'}\n", "steps:\n- {id: up, operator: upper}\n", s"steps:\n$read" + "extra: 1\n",
        "steps:\n- {id: read, operator: item_source@1, params: {path: /x}}\n")
      .foreach(y => assertThrows(classOf[IllegalArgumentException], () => { Jobs.parse(y); () }, y))

  @Test def policiesStayInRange(): Unit =
    val plan = Jobs.parse(s"steps:\n$read")
    def policy(y: String) = ExecutionPolicy.parse(dacp.union.YamlDocument.parse(y), plan)
    // A policy with 30 seconds and 2 retries parses into Some(30) and 2.
    assertEquals((Some(30L), 2), { val p = policy("{timeout_seconds: 30, max_retries: 2}"); (p.timeoutSeconds, p.maxRetries) })
    // A zero timeout, 11 retries and an unknown key each raise IllegalArgumentException.
    Seq("{timeout_seconds: 0}", "{max_retries: 11}", "{retry: 1}").foreach(y => assertThrows(classOf[IllegalArgumentException], () => policy(y)))
