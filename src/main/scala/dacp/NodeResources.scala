/*
 * Builds a JSON snapshot of host and JVM resource use: a timestamp, the processor count, CPU loads
 * and physical memory when the JDK's extended OS bean is present, heap usage and the thread count.
 * Values that are out of range are left out rather than written.
 */
package dacp

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Json
import java.lang.management.ManagementFactory

object NodeResources:

  def snapshot(): JsonNode =
    val n = Json.obj().put("observed_at_ms", Json.now()).put("processors", Runtime.getRuntime().availableProcessors())
    ManagementFactory.getOperatingSystemMXBean match
      case b: com.sun.management.OperatingSystemMXBean =>
        // Loads are kept only within 0 to 1, so a negative value, which the JDK reports when a
        // load is unavailable, or NaN leaves the key out.
        def fraction(key: String, value: Double): Unit =
          if java.lang.Double.isFinite(value) && value >= 0 && value <= 1 then n.put(key, value)
        fraction("cpu_load", b.getCpuLoad())
        fraction("process_cpu_load", b.getProcessCpuLoad())
        val total = b.getTotalMemorySize()
        val free  = b.getFreeMemorySize()
        if total > 0 && free >= 0 && free <= total then
          // Used memory is total minus free; 16 GiB total and 4 GiB free give 12 GiB used.
          n.put("memory_total_bytes", total).put("memory_used_bytes", total - free)
      case _ => ()
    val heap = ManagementFactory.getMemoryMXBean.getHeapMemoryUsage
    n.put("heap_used_bytes", heap.getUsed).put("heap_committed_bytes", heap.getCommitted)
    // getMax is -1 when no maximum is defined, and heap_max_bytes is then omitted.
    if heap.getMax > 0 then n.put("heap_max_bytes", heap.getMax)
    n.put("threads", ManagementFactory.getThreadMXBean.getThreadCount)
