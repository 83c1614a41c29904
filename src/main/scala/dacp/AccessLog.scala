/*
 * Writes one JSON line per request into size-capped files in a directory, using a single
 * background thread fed by a bounded queue. Callers get an AccessEvent from begin and annotate it
 * while the request runs; finish turns it into a line and blocks in append until the queue has
 * room. AccessLogging wraps Arrow Flight listeners so that completion, errors and cancellation
 * finish the event with a status, and the server-stream wrapper adds row and byte counts after
 * each batch is sent. The writer thread owns the open file: it rotates before a line would push
 * the file past maxBytes and syncs once 256 lines are pending or a second has passed. close drains
 * the queue and rethrows any writer failure.
 */
package dacp

import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.union.Rpc
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.concurrent.{ArrayBlockingQueue, CancellationException, TimeUnit}
import org.apache.arrow.flight.{FlightProducer, FlightRuntimeException, FlightStatusCode}
import org.apache.arrow.memory.ArrowBuf
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import org.slf4j.LoggerFactory
import scala.jdk.CollectionConverters.*
import scala.util.Try
import scala.util.control.NonFatal
import xstream.data.Data

private[dacp] object AccessLogOutput:
  trait Output extends AutoCloseable:
    def write(bytes: Array[Byte]): Unit
    def sync(): Unit

  /**
   * Each Output is a plain FileOutputStream; sync forces written bytes to the device through its
   * file descriptor.
   */
  def file(path: Path): Output = new Output:
    private val stream = new FileOutputStream(path.toFile)
    override def write(bytes: Array[Byte]): Unit = stream.write(bytes)
    override def sync(): Unit = stream.getFD.sync()
    override def close(): Unit = stream.close()

/** Bounded, lossless, rotating JSONL access log. */
final class AccessLog private[dacp] (
    directory: Path,
    maxBytes: Long,
    open: Path => AccessLogOutput.Output,
    capacity: Int = 1024
) extends AutoCloseable:
  def this(directory: Path, maxBytes: Long) =
    this(directory, maxBytes, AccessLogOutput.file)
  require(maxBytes > 0, "access_log.max_bytes must be positive")
  require(capacity > 0, "access log queue capacity must be positive")
  Files.createDirectories(directory)
  /**
   * Bounded, so a slow disk pushes back on callers: append retries rather than dropping events
   * when the queue is full.
   */
  private val queue = new ArrayBlockingQueue[Array[Byte]](capacity)
  /**
   * Holds only the first writer error; append and close both turn it into an
   * IllegalStateException.
   */
  private val failure = new AtomicReference[Throwable]()
  @volatile private var closing = false
  // Only the writer thread touches these mutable fields once it has been started.
  private var channel: AccessLogOutput.Output = null
  /**
   * Bytes written to the current file, used to decide rotation.
   */
  private var size = 0L
  private var dirty = false
  /**
   * Lines written since the last sync; 256 of them force a sync.
   */
  private var pending = 0
  private var lastSync = System.nanoTime()
  private val interval = TimeUnit.SECONDS.toNanos(1)

  /**
   * Does nothing when nothing has been written since the last sync, so idle periods cost no disk
   * syncs.
   */
  private def sync(): Unit =
    if dirty then
      channel.sync()
      dirty = false
      pending = 0
      lastSync = System.nanoTime()

  /**
   * Syncs and closes the old file before opening the new one, so no line is left unsynced in a
   * closed file. createFile fails if the name already exists, and the timestamp plus random UUID
   * keeps names distinct.
   */
  private def rotate(): Unit =
    if channel != null then
      sync()
      channel.close()
      channel = null
    val name = s"access-${Instant.now.toEpochMilli}-${UUID.randomUUID}.jsonl"
    channel = open(Files.createFile(directory.resolve(name)))
    size = 0L

  private def recordFailure(t: Throwable): Unit =
    if failure.compareAndSet(null, t) then
      LoggerFactory
        .getLogger(classOf[AccessLog])
        .error("access log writer failed", t)

  private def check(): Unit =
    Option(failure.get).foreach { t =>
      throw new IllegalStateException("access log writer failed", t)
    }

  // Opens the first file before the writer starts, so channel is never null inside the loop.
  rotate()

  /**
   * When data is unsynced, poll waits only until the next sync deadline. For example, 300 ms after
   * the last sync it waits 700 ms, so a lone line still reaches disk about a second later. The
   * empty close sentinel is skipped. Rotation needs size > 0, so a line longer than maxBytes still
   * gets written, alone in a fresh file. With maxBytes 1000, size 900 and a 200-byte line, the
   * writer rotates first.
   */
  private val writer = new Thread(
    () =>
      try
        var done = false
        while !done do
          val wait =
            if dirty then math.max(1L, interval - (System.nanoTime - lastSync))
            else interval
          val bytes = queue.poll(wait, TimeUnit.NANOSECONDS)
          if bytes != null && bytes.nonEmpty then
            if size > 0 && size + bytes.length > maxBytes then rotate()
            dirty = true
            channel.write(bytes)
            size += bytes.length
            pending += 1
          if dirty && (pending >= 256 || System.nanoTime - lastSync >= interval)
          then sync()
          done = closing && queue.isEmpty
        sync()
      catch case NonFatal(e) => recordFailure(e)
      finally
        if channel != null then
          try channel.close()
          catch case NonFatal(e) => recordFailure(e)
    ,
    "dacp-access-log-writer"
  )
  // Daemon, so this thread alone does not keep the JVM running.
  writer.setDaemon(true)
  writer.start()

  /** Appends one event and waits (with backpressure) until it is queued. */
  def append(event: ObjectNode): Unit =
    // Serialised outside the lock, and newline-terminated so each event is exactly one JSONL line.
    val bytes =
      (Data.mapper.writeValueAsString(event) + "\n")
        .getBytes(StandardCharsets.UTF_8)
    // Clears the interrupt flag so the retry sleeps are not cut short; the finally block restores
    // it.
    var interrupted = Thread.interrupted()
    try
      var accepted = false
      while !accepted do
        // Shares the lock with close, so no event can be queued after the close sentinel. offer
        // does not block, and the lock is released during the sleep.
        synchronized {
          check()
          require(!closing, "access log is closed")
          accepted = queue.offer(bytes)
        }
        if !accepted then
          try Thread.sleep(10)
          catch case _: InterruptedException => interrupted = true
    finally if interrupted then Thread.currentThread().interrupt()

  def begin(operation: String): AccessEvent = new AccessEvent(this, operation)

  override def close(): Unit =
    synchronized {
      // Only the first close sets the flag. If the queue is full and the sentinel is refused, the
      // writer still stops after the queue empties, because its poll times out and it then sees
      // closing.
      if !closing then
        closing = true
        // Wake the writer even if it is currently blocked in poll(). Normal event
        // appends cannot enqueue after closing is observed, so this sentinel is final.
        queue.offer(Array.emptyByteArray)
    }
    var interrupted = Thread.interrupted()
    try
      // Joins until the writer has drained and closed its file, retrying on interrupts, then
      // surfaces any failure it recorded.
      while writer.isAlive do
        try writer.join()
        catch case _: InterruptedException => interrupted = true
      check()
    finally if interrupted then Thread.currentThread().interrupt()

/**
 * Builds one JSON object per request, mutated under the event's own lock and appended to the log
 * exactly once.
 */
final class AccessEvent(
    log: AccessLog,
    initialOperation: String
) {
  private val started = System.nanoTime()
  private val n = Data.mapper
    .createObjectNode()
    .put("request_id", UUID.randomUUID().toString)
    .put("started_at", Instant.now.toString)
    .put("operation", initialOperation)
    .put("identity", Try(Rpc.identity).getOrElse("unknown"))
  private var ended = false
  private var rows = 0L
  private var bytes = 0L
  val requestId: String = n.path("request_id").asText()
  /**
   * Volatile because failure reads it without holding the lock.
   */
  @volatile private var jobId: String = ""
  private val logged = new AtomicBoolean()

  /** Sets the external job id on this event if it is short and free of control characters. */
  def job(value: String): Unit =
    // Ignores values that are null, empty, longer than 256 characters or contain control
    // characters, leaving job_id unset.
    if value != null && value.nonEmpty && value.length <= 256 && !value
        .exists(_.isControl)
    then
      jobId = value
      synchronized { n.put("job_id", value) }

  /** Records the failure once and adds correlation fields for application logs. */
  def failure(t: Throwable): Unit =
    // Only the first failure per event is logged, even if both error paths report it.
    if logged.compareAndSet(false, true) then
      LoggerFactory
        .getLogger("dacp.request")
        .error(
          s"Request failed: operation=${n.path("operation").asText()} request_id=$requestId job_id=${if jobId.isEmpty then "unavailable" else jobId}",
          t
        )

  def operation(value: String): Unit = synchronized { n.put("operation", value) }
  def actor(subject: String): Unit = synchronized { n.put("identity", subject) }

  def add(count: Long, payload: Long): Unit = synchronized {
    rows += count
    bytes += payload
  }
  def resource(dataset: String, item: String = "", view: String = ""): Unit = synchronized {
    n.put("dataset", dataset).put("item", item).put("view", view)
  }

  /**
   * Only the first call writes. Later calls, such as a cancel handler after an error, are ignored.
   * Elapsed time uses integer division: 2,500,000 ns becomes 2 ms. append runs while this lock is
   * held, so other updates to the event wait if the queue is full.
   */
  def finish(status: String): Unit = synchronized {
    if !ended then
      ended = true
      n.put("rows", rows)
        .put("bytes", bytes)
        .put("status", status)
        .put("finished_at", Instant.now.toString)
        .put("elapsed_ms", (System.nanoTime - started) / 1_000_000L)
      log.append(n)
  }
}

object AccessLogging {
  /**
   * Cancellation maps to "cancelled" and auth failures to "denied". Any other exception whose
   * message contains FORBIDDEN also counts as denied, and everything else is "failed".
   */
  def status(t: Throwable): String = t match
    case _: CancellationException => "cancelled"
    case e: FlightRuntimeException =>
      e.status.code match
        case FlightStatusCode.CANCELLED => "cancelled"
        case FlightStatusCode.UNAUTHORIZED | FlightStatusCode.UNAUTHENTICATED =>
          "denied"
        case _ => "failed"
    case _
        if Option(t.getMessage).exists(message =>
          message.contains("FORBIDDEN")
        ) =>
      "denied"
    case _ => "failed"

  /**
   * onNext passes values through unaudited; only the terminal calls finish the event.
   */
  def results[A](
      audit: AccessEvent,
      out: FlightProducer.StreamListener[A]
  ): FlightProducer.StreamListener[A] =
    new FlightProducer.StreamListener[A]:
      def onNext(value: A): Unit = out.onNext(value)
      def onCompleted(): Unit = { audit.finish("completed"); out.onCompleted() }
      def onError(t: Throwable): Unit = {
        audit.failure(t)
        audit.finish(AccessLogging.status(t))
        out.onError(t)
      }

  /** Counts batches only after Flight accepts/transfers them to the client. */
  def stream(
      audit: AccessEvent,
      out: FlightProducer.ServerStreamListener
  ): FlightProducer.ServerStreamListener =
    new FlightProducer.ServerStreamListener:
      private var root: VectorSchemaRoot = null
      def isReady(): Boolean = out.isReady
      def isCancelled(): Boolean = out.isCancelled
      override def setOnReadyHandler(r: Runnable): Unit = out.setOnReadyHandler(r)
      def setOnCancelHandler(r: Runnable): Unit =
        // Finishes the event as cancelled even if the caller's handler throws.
        out.setOnCancelHandler(() =>
          try r.run()
          finally audit.finish("cancelled")
        )
      // Keeps the root so count can read each batch after it is sent.
      def start(
          r: VectorSchemaRoot,
          d: DictionaryProvider,
          o: IpcOption
      ): Unit = { root = r; out.start(r, d, o) }
      // Binary vectors count only the value bytes of non-null rows. For example, lengths 4, null
      // and 6 give 10. Other vectors count their whole buffer size. count runs after out.putNext
      // returns, so a batch whose send throws is not counted.
      private def count(): Unit =
        if root != null then
          val bytes = root.getFieldVectors.asScala.foldLeft(0L) {
            case (sum, v: VarBinaryVector) =>
              sum + (0 until root.getRowCount).foldLeft(0L)((n, i) =>
                n + (if v.isNull(i) then 0 else v.getValueLength(i))
              )
            case (sum, v) => sum + v.getBufferSize
          }
          audit.add(root.getRowCount, bytes)
      def putNext(): Unit = { out.putNext(); count() }
      def putNext(metadata: ArrowBuf): Unit = { out.putNext(metadata); count() }
      def putMetadata(metadata: ArrowBuf): Unit = out.putMetadata(metadata)
      def error(t: Throwable): Unit = {
        audit.failure(t)
        audit.finish(AccessLogging.status(t))
        out.error(t)
      }
      def completed(): Unit = {
        // A stream the client already cancelled is recorded as cancelled, not completed.
        audit.finish(if out.isCancelled then "cancelled" else "completed")
        out.completed()
      }
      override def setUseZeroCopy(value: Boolean): Unit = out.setUseZeroCopy(value)
}
