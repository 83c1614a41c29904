package xstream.execution

import java.util.concurrent.{CancellationException, ConcurrentLinkedDeque, TimeoutException}
import scala.util.control.NonFatal

/**
 * Cancellation, failure and timeout state shared by the threads of one stream. `active()` throws
 * once the stream is cancelled, failed, closed or past its deadline; resources registered with
 * `add` are closed with it.
 */
final class StreamCancel(cancelled: () => Boolean = () => false, timeoutSeconds: Long = 0) extends AutoCloseable:
  @volatile private var deadline = limit(timeoutSeconds)
  @volatile private var failure: Throwable = null
  @volatile private var closed = false
  private val resources = ConcurrentLinkedDeque[AutoCloseable]()

  private def limit(seconds: Long) =
    if seconds > 0 then System.currentTimeMillis() + math.min(seconds, Long.MaxValue / 2000) * 1000 else Long.MaxValue

  /** Throws the recorded failure, a TimeoutException past the deadline, or CancellationException once closed. */
  def checkState(): Unit =
    val f = failure
    if f != null then throw f
    if System.currentTimeMillis() > deadline then
      record(TimeoutException("execution timed out")); throw failure
    if closed then throw CancellationException("stream closed")

  /** checkState, then the cancel predicate. */
  def active(): Unit =
    checkState()
    if cancelled() then
      record(CancellationException("cancelled")); throw failure

  /** Records the first failure (later ones are ignored) and closes the registered resources. */
  def fail(t: Throwable): Unit =
    record(t); close()

  /** Records the first failure only; later ones are ignored. */
  private[execution] def record(t: Throwable): Unit = synchronized:
    if failure == null then failure = t

  /** Maps a raw failure to the recorded cancellation or timeout cause. */
  def cause(t: Throwable): Throwable = failure match
    case f @ (_: TimeoutException | _: CancellationException) => f
    case _ if System.currentTimeMillis() > deadline => TimeoutException("execution timed out")
    case _ => t

  def restartTimeout(seconds: Long): Unit = deadline = limit(seconds)

  def remainingSeconds: Long =
    if deadline == Long.MaxValue then Long.MaxValue else math.max(0L, (deadline - System.currentTimeMillis()) / 1000)

  /** Registers a resource to close with this cancel; after close it is closed at once. */
  def add[T <: AutoCloseable](r: T): T =
    resources.push(r)
    if closed then
      close(); throw CancellationException("stream closed")
    r

  /** Idempotent; closes the registered resources, newest first. */
  def close(): Unit =
    closed = true
    var r = resources.poll()
    while r != null do
      try r.close() catch case NonFatal(_) => ()
      r = resources.poll()
