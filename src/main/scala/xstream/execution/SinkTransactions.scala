package xstream.execution

import java.util.concurrent.ConcurrentLinkedQueue
import scala.jdk.CollectionConverters.*

/** Raised to a sink whose buffered output is discarded instead of committed. */
class SinkDiscardException(message: String, cause: Throwable) extends RuntimeException(message, cause)

/**
 * Commit state of the sinks of one execution: every sink either completes through the commit
 * check or is discarded with the failure that ended it.
 */
final class SinkTransactions:
  private val events = ConcurrentLinkedQueue[(String, String)]()
  @volatile private var started = false

  def onDiscard(t: Throwable): Unit =
    events.add("discarded" -> Option(t.getMessage).getOrElse(t.getClass.getSimpleName))

  /** Runs the commit check; the sink counts as committed only when it passes. */
  def onComplete(check: () => Unit): Unit =
    started = true
    check()
    events.add("committed" -> "ok")

  def commitStarted: Boolean = started

  def states: Iterable[(String, String)] = events.asScala.toVector
