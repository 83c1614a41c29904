/*
 * Serves published datasets over HTTPS as a read-only subset of the S3 protocol. S3Settings
 * validates the raw "s3" mapping and chooses the bind address. S3Service binds an HTTPS server
 * with a bounded thread pool, and every request goes through handle. handle authenticates signed
 * requests with SigV4, splits the path into bucket and key, and then lists buckets, lists objects
 * or streams object bytes. Lock-free counters shared across request threads feed snapshot.
 * Connections are accepted only after start, and close acts once and also cancels work in flight
 * through check.
 */
package dacp

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import dacp.union.{Json, SigV4}
import org.apache.arrow.flight.{FlightRuntimeException, FlightStatusCode}
import org.apache.arrow.memory.BufferAllocator
import org.slf4j.LoggerFactory
import xstream.connector.dacp.wire.Tls
import xstream.data.{
  AllBytes,
  ArrowBlocks,
  ByteChunk,
  DataConsumer,
  DataDescriptor,
  DatasetNames,
  DatasetNotFound,
  DataViews,
  ArrowDataStream,
  LogicalPath,
  StreamContext
}

import java.io.FileNotFoundException
import java.net.{InetSocketAddress, URI, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.AccessDeniedException
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneOffset}
import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicBoolean, LongAdder}
import java.util.{Base64, Locale, UUID}
import scala.jdk.CollectionConverters._
import scala.util.control.{NoStackTrace, NonFatal}

case class S3Settings(enabled: Boolean = true, host: String = "0.0.0.0", port: Option[Int] = None) {
  // Port 0 is accepted, and port reports whatever port the server actually bound.
  require(host.nonEmpty && port.forall(p => p >= 0 && p <= 65535), "invalid s3 address")
  // Without an explicit port the S3 listener sits 2000 above the Flight port.
  def bindPort(flightPort: Int): Int = {
    // For example, Flight port 8815 gives 10815; Flight port 64000 would give 66000, which the
    // next check rejects.
    val p = port.getOrElse(flightPort + 2000)
    require(p >= 0 && p <= 65535, "set s3.port when Flight port exceeds 63535")
    p
  }
}

object S3Settings {
  /**
   * A missing mapping yields all defaults. Each present key is type-checked before use, and any
   * key outside the three known ones is rejected.
   */
  def read(raw: Option[Any]): S3Settings = raw.map { v =>
    require(v.isInstanceOf[java.util.Map[_, _]], "s3 must be a mapping")
    val m = v.asInstanceOf[java.util.Map[String, Object]].asScala.toMap
    require(m.keySet.subsetOf(Set("enabled", "host", "port")), "unknown s3 setting")
    require(m.get("enabled").forall(_.isInstanceOf[java.lang.Boolean]), "s3.enabled must be a boolean")
    require(m.get("host").forall(_.isInstanceOf[String]), "s3.host must be a string")
    require(m.get("port").forall(v => v.isInstanceOf[Integer] || v.isInstanceOf[java.lang.Long]), "s3.port must be an integer")
    // The port is widened to Long before the range check, so an out-of-range Long fails here
    // instead of wrapping in toInt.
    val port = m.get("port").map(_.toString.toLong)
    require(port.forall(p => p >= 0L && p <= 65535L), "invalid s3.port")
    // enabled defaults to true because forall on a missing value is true.
    new S3Settings(m.get("enabled").forall(_.toString.toBoolean), m.get("host").map(_.toString).getOrElse("0.0.0.0"), port.map(_.toInt))
  }.getOrElse(S3Settings())
}

final private[dacp] class S3Service(config: Config, flightPort: Int, allocator: BufferAllocator) extends AutoCloseable {
  /**
   * Carries the exact HTTP status and S3 error code that handle's catch sends back without further
   * mapping.
   */
  private case class Failure(status: Int, code: String) extends RuntimeException(code)
  // Thrown to stop the byte stream once a requested range has been fully written.
  private case object RangeComplete extends RuntimeException with NoStackTrace
  /**
   * Set once by close; check reads it so that listings and streams in progress stop with
   * CancellationException.
   */
  private val closed = new AtomicBoolean
  /**
   * Zero means start has not run; snapshot derives state and uptime from this.
   */
  @volatile private var startedAt, startedNanos = 0L
  private val requests = new LongAdder
  private val succeeded = new LongAdder
  private val failed = new LongAdder
  private val downloadedBytes = new LongAdder
  private val elapsedNanos = new LongAdder
  /**
   * Keyed by GET, HEAD or OTHER, and by the response code as a string, created lazily on first
   * use.
   */
  private val methodCounts = new ConcurrentHashMap[String, LongAdder]
  private val statusCounts = new ConcurrentHashMap[String, LongAdder]

  /**
   * Binding happens here, at construction, with a connection backlog of 32.
   */
  private val server: HttpsServer = HttpsServer.create(new InetSocketAddress(config.s3.host, config.s3.bindPort(flightPort)), 32)
  server.setHttpsConfigurator(new HttpsConfigurator(new Tls(config.cert, config.key, config.ca).sslContext))
  /**
   * Eight fixed threads with 64 queued tasks; further submissions are rejected by AbortPolicy.
   */
  private val threads = new ThreadPoolExecutor(8, 8, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(64), new ThreadPoolExecutor.AbortPolicy)
  /**
   * Exchanges still in progress, kept so close can close them and unblock their writers.
   */
  private val active = ConcurrentHashMap.newKeySet[HttpExchange]
  server.setExecutor(threads)
  server.createContext("/", handle)

  def snapshot: JsonNode = {
    val n = Json.obj()
      .put("enabled", true)
      .put("state", if (closed.get) "stopped" else if (startedAt > 0) "running" else "starting")
      .put("listen_host", config.s3.host)
      .put("port", port)
      .put("endpoint", new URI("https", null, config.publicHost, port, "/", null, null).toASCIIString)
      .put("started_at_ms", startedAt)
      .put("uptime_ms", if (startedNanos == 0) 0L else TimeUnit.NANOSECONDS.toMillis(System.nanoTime - startedNanos))
      .put("observed_at_ms", System.currentTimeMillis)
      .put("read_only", true)
      .put("active_requests", active.size)
      .put("requests_total", requests.sum)
      .put("requests_succeeded", succeeded.sum)
      .put("requests_failed", failed.sum)
      .put("object_bytes_sent", downloadedBytes.sum)
    val done = succeeded.sum + failed.sum
    // Averaged over finished requests only; for example, 4 requests taking 20,000,000 ns in total
    // give 5.0 ms.
    n.put("mean_request_ms", if (done == 0) 0.0 else elapsedNanos.sum.toDouble / done / 1_000_000)
    n.putArray("authentication").add("SigV4 request headers").add("Presigned GET URLs")
    val methods = n.putObject("methods")
    // All three method keys are reported, with 0 for any method not yet seen.
    List("GET", "HEAD", "OTHER").foreach(k => methods.put(k, Option(methodCounts.get(k)).map(_.sum).getOrElse(0L)))
    val statuses = n.putObject("http_statuses")
    // Sorted by status string, so the JSON order is stable; -1 appears for exchanges that never
    // sent headers.
    statusCounts.asScala.toVector.sortBy(_._1).foreach { case (k, v) => statuses.put(k, v.sum) }
    n
  }
  def port: Int = server.getAddress.getPort

  def start(): Unit = {
    server.start()
    // Timestamps are set after server.start, so snapshot reports "running" only once the server
    // accepts requests.
    startedAt = System.currentTimeMillis
    startedNanos = System.nanoTime
    LoggerFactory.getLogger("dacp.Main")
      .info(s"dacp authenticated read-only S3 listening on https://${config.s3.host}:$port")
  }

  /**
   * compareAndSet makes repeated calls no-ops. Open exchanges are closed first, then the listener
   * is stopped, pool threads are interrupted, and the method waits up to five seconds.
   */
  override def close(): Unit = if (closed.compareAndSet(false, true)) {
    active.asScala.foreach(_.close())
    server.stop(0)
    threads.shutdownNow()
    threads.awaitTermination(5, TimeUnit.SECONDS)
  }

  /**
   * Passed as the cancellation hook into dataset access and stream contexts. CancellationException
   * is neither Failure nor IllegalArgumentException, so it becomes a 500 if no headers were sent
   * yet.
   */
  private def check(): Unit = if (closed.get || Thread.currentThread.isInterrupted)
    throw new CancellationException

  /**
   * Escapes the five XML special characters so that keys and names are safe inside element text.
   */
  private def xml(s: String): String = s.flatMap {
    case '&' => "&amp;"; case '<' => "&lt;"; case '>' => "&gt;"
    case '"' => "&quot;"; case '\'' => "&apos;"; case c => c.toString
  }
  private def tag(k: String, v: String): String = s"<$k>${xml(v)}</$k>"
  private def published(bucket: String): Boolean =
    // Only FlightRuntimeException means "not published"; any other exception propagates to
    // handle's error mapping.
    try { DatasetPublication.requireDataset(config, bucket); true } catch { case _: FlightRuntimeException => false }
  /**
   * Turns form encoding into percent encoding: "a b~" becomes "a%20b~", and "/" becomes "%2F".
   */
  private def encode(s: String): String = URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("%7E", "~")

  private def reply(e: HttpExchange, status: Int, body: String): Unit = {
    val b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(UTF_8)
    e.getResponseHeaders.set("Content-Type", "application/xml")
    // HEAD responses get headers only; -1 tells HttpExchange there is no body.
    if (e.getRequestMethod == "HEAD") e.sendResponseHeaders(status, -1)
    else {
      e.sendResponseHeaders(status, b.length)
      e.getResponseBody.write(b)
    }
  }

  private def handle(e: HttpExchange): Unit = {
    val began = System.nanoTime
    requests.increment()
    // Any method other than GET or HEAD is counted under OTHER.
    val method = if (Set("GET", "HEAD")(e.getRequestMethod)) e.getRequestMethod else "OTHER"
    methodCounts.computeIfAbsent(method, _ => new LongAdder).increment()
    active.add(e)
    e.getResponseHeaders.set("x-amz-request-id", UUID.randomUUID.toString)
    val audit = config.accessLog.begin(s"s3_${e.getRequestMethod.toLowerCase(Locale.ROOT)}")
    // Becomes true only after the whole dispatch returns without throwing.
    var success = false
    try {
      check()
      if (!Set("GET", "HEAD")(e.getRequestMethod)) throw Failure(405, "MethodNotAllowed")
      // A request counts as signed if it carries an Authorization header or presigned query parameters.
      val signed = e.getRequestHeaders.asScala.keys.exists(_.equalsIgnoreCase("authorization")) ||
        SigV4.query(e.getRequestURI).exists(_._1.startsWith("X-Amz-"))
      // Any non-fatal verification error becomes 403. Unsigned requests continue with no
      // credential and are logged as anonymous.
      val credential = if (signed) Some(try SigV4.authenticate(e.getRequestMethod, e.getRequestURI, e.getRequestHeaders.asScala.map { case (k, v) => k -> v.asScala.toVector }.toMap, config.credentials)
        catch { case NonFatal(_) => throw Failure(403, "AccessDenied") }) else None
      audit.actor(credential.map(_.subject).getOrElse("anonymous"))
      // Signature parameters are dropped, so a presigned URL is not treated as carrying S3 query
      // options. A repeated name fails the check below as a 400.
      val pairs = SigV4.query(e.getRequestURI).filterNot(_._1.startsWith("X-Amz-"))
      require(pairs.map(_._1).distinct.length == pairs.length, "duplicate parameter")
      val q = pairs.toMap
      // A literal '+' is protected as %2B because URLDecoder would otherwise turn it into a space;
      // "/b/a+b" yields key "a+b".
      val path = URLDecoder.decode(e.getRequestURI.getRawPath.replace("+", "%2B"), UTF_8)
      // The split limit of 2 keeps slashes in the key: "/b/x/y" gives bucket "b" and key "x/y".
      val parts = path.stripPrefix("/").split("/", 2)
      val bucket = parts(0)
      val key = if (parts.length == 2) parts(1) else ""
      audit.resource(bucket, if (key.isEmpty) "" else s"/$key", "bytes")
      if (bucket.isEmpty) {
        // The service root lists only published datasets, and each gets a fixed epoch creation
        // date.
        require(path == "/" && q.isEmpty, "invalid root request")
        if (e.getRequestMethod == "HEAD") e.sendResponseHeaders(200, -1) else reply(e, 200,
          "<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Owner><ID>dacp</ID><DisplayName>DACP</DisplayName></Owner><Buckets>" +
            config.datasetInfos(() => check()).filter(i => published(i.name)).map(i => s"<Bucket>${tag("Name", i.name)}${tag("CreationDate", "1970-01-01T00:00:00Z")}</Bucket>").mkString +
          "</Buckets></ListAllMyBucketsResult>")
      } else {
        DatasetNames.validate(bucket)
        // A dataset that exists but is not published is reported as AccessDenied rather than
        // NoSuchBucket.
        if (!published(bucket)) throw Failure(403, "AccessDenied")
        val ds = config.openDataset(bucket, () => check())
        // At the bucket level, HEAD always succeeds, the "location" query returns an empty
        // constraint, and anything else is a listing.
        try if (key.isEmpty) {
          if (e.getRequestMethod == "HEAD") e.sendResponseHeaders(200, -1)
          else if (q.keySet == Set("location")) reply(e, 200, """<LocationConstraint xmlns="http://s3.amazonaws.com/doc/2006-03-01/"/>""")
          else list(e, ds, bucket, q)
        } else {
          val conditional = Set("If-Match", "If-None-Match", "If-Modified-Since", "If-Unmodified-Since").exists(e.getRequestHeaders.containsKey)
          // Object requests support no query options or conditional headers.
          if (q.nonEmpty || conditional) throw Failure(501, "NotImplemented")
          val logical = LogicalPath.validate("/" + key)
          val item = ds.describe(logical)
          // Items without a "bytes" view are hidden as if absent.
          if (!config.plugins.views(item).contains("bytes")) throw Failure(404, "NoSuchKey")
          download(e, ds, item, audit)
        } finally ds.close()
      }
      success = true
    } catch {
      // An error body can be written only while the response code is still -1, meaning headers are
      // unsent. Otherwise the exception is dropped and the exchange is simply closed.
      case NonFatal(ex) if e.getResponseCode == -1 =>
        // Cases are checked in order, so Failure wins. NumberFormatException is an
        // IllegalArgumentException, so a non-numeric max-keys gives 400 InvalidArgument.
        val (status, code) = ex match {
          case Failure(status, code) => (status, code)
          case _: DatasetNotFound => (404, "NoSuchBucket")
          case x: FlightRuntimeException if x.status.code == FlightStatusCode.UNAVAILABLE => (503, "ServiceUnavailable")
          case _: FileNotFoundException => (404, "NoSuchKey")
          case _: SecurityException | _: AccessDeniedException => (403, "AccessDenied")
          case _: IllegalArgumentException => (400, "InvalidArgument")
          case _ => (500, "InternalError")
        }
        // If writing the error body itself fails, that failure is ignored so the finally block
        // still records the request.
        try reply(e, status, s"<Error>${tag("Code", code)}${tag("Message", code)}</Error>") catch { case NonFatal(_) => }
      case NonFatal(_) => ()
    } finally {
      // Every request is counted exactly once as succeeded or failed, timed, and tagged with its
      // final response code before the exchange is closed and removed from active.
      if (success) succeeded.increment() else failed.increment()
      elapsedNanos.add(System.nanoTime - began)
      statusCounts.computeIfAbsent(e.getResponseCode.toString, _ => new LongAdder).increment()
      e.close()
      active.remove(e)
      audit.finish(if (success) "completed" else "failed")
    }
  }

  /**
   * Answers ListObjects in version 1 form, or version 2 when list-type=2.
   */
  private def list(e: HttpExchange, ds: xstream.data.DatasetAccess, bucket: String, q: Map[String, String]): Unit = {
    // Key-like values are URL-encoded only when the client asked for encoding-type=url.
    def text(s: String, q: Map[String, String]): String = if (q.contains("encoding-type")) encode(s) else s
    if (!q.keySet.subsetOf(Set("list-type", "prefix", "delimiter", "max-keys", "continuation-token", "start-after", "marker", "encoding-type")))
      throw Failure(501, "NotImplemented")
    require(q.get("list-type").forall(_ == "2"), "invalid list-type")
    require(q.get("encoding-type").forall(_ == "url"), "invalid encoding-type")
    val v2 = q.contains("list-type")
    // Continuation tokens exist only in version 2 listings.
    require(v2 || !q.contains("continuation-token"), "invalid token")
    val prefix = q.getOrElse("prefix", "")
    val delimiter = q.getOrElse("delimiter", "")
    val max = q.get("max-keys").map(_.toInt).getOrElse(1000)
    require(max >= 0 && max <= 1000, "invalid max-keys")
    // Continuation tokens are bound to the listing they came from.
    val context = s"$bucket\n$prefix\n$delimiter\n"
    // A token is the URL-safe Base64 of context plus the last key returned. For bucket "b", prefix
    // "p/", delimiter "/" and last key "p/x", it encodes "b\np/\n/\np/x", and only the trailing
    // "p/x" is used. Without a token, start-after (v2) or marker (v1) sets the start point.
    val after = q.get("continuation-token").map { t =>
      val s = new String(Base64.getUrlDecoder.decode(t), UTF_8)
      require(s.startsWith(context), "invalid continuation-token")
      s.substring(context.length)
    }.getOrElse(q.getOrElse(if (v2) "start-after" else "marker", ""))
    // An item whose path fails validation makes the whole listing fail with 400.
    val objects = ds.list().filter(i => config.plugins.views(i).contains("bytes")).map { i =>
      LogicalPath.validate(i.path)
      i.path.stripPrefix("/") -> i
    }.toMap
    // Keys holding the delimiter past the prefix collapse into common prefixes (flagged true).
    val entries = objects.keysIterator.filter(_.startsWith(prefix)).map { key =>
      // The delimiter search starts after the prefix. With prefix "a/" and delimiter "/", "a/b/c"
      // collapses to folder "a/b/" while "a/d" stays an object.
      val at = if (delimiter.isEmpty) -1 else key.indexOf(delimiter, prefix.length)
      if (at >= 0) (key.take(at + delimiter.length), true) else (key, false)
    }.toVector.distinct.sortBy(_._1).filter(_._1 > after)
    val page = entries.take(max)
    // A page size of 0 never reports truncation.
    val truncated = max > 0 && entries.size > max
    val body = new StringBuilder("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
    body.append(tag("Name", bucket) + tag("Prefix", text(prefix, q)) + tag("MaxKeys", max.toString) + tag("IsTruncated", truncated.toString))
    if (delimiter.nonEmpty) body.append(tag("Delimiter", text(delimiter, q)))
    if (q.contains("encoding-type")) body.append(tag("EncodingType", "url"))
    if (v2) {
      body.append(tag("KeyCount", page.size.toString))
      q.get("continuation-token").foreach(t => body.append(tag("ContinuationToken", t)))
      q.get("start-after").foreach(t => body.append(tag("StartAfter", text(t, q))))
    } else body.append(tag("Marker", text(after, q)))
    page.foreach { case (key, folder) =>
      check()
      if (folder) body.append("<CommonPrefixes>" + tag("Prefix", text(key, q)) + "</CommonPrefixes>")
      else {
        // Only non-folder entries reach this lookup, and they are always keys of objects.
        val item = objects(key)
        body.append("<Contents>" + tag("Key", text(key, q)) +
          tag("LastModified", Instant.ofEpochMilli(item.lastModifiedTimeMs.getOrElse(0L)).toString))
        item.totalSizeBytes.foreach(n => body.append(tag("Size", n.toString)))
        body.append(tag("StorageClass", "STANDARD") + "</Contents>")
      }
    }
    if (truncated) {
      // The next start point is the last entry on the page, which may be a common prefix.
      val last = page.last._1
      if (v2) body.append(tag("NextContinuationToken",
        Base64.getUrlEncoder.withoutPadding.encodeToString((context + last).getBytes(UTF_8))))
      else body.append(tag("NextMarker", text(last, q)))
    }
    body.append("</ListBucketResult>")
    reply(e, 200, body.toString)
  }

  /**
   * Streams an item's bytes, optionally limited to a single byte range. Ranges are applied by
   * skipping bytes of a full-object stream.
   */
  private def download(e: HttpExchange, ds: xstream.data.DatasetAccess, item: xstream.data.Item, audit: AccessEvent): Unit = {
    val size = item.totalSizeBytes
    val range = Option(e.getRequestHeaders.getFirst("Range"))
    var offset = 0L
    var length = size
    range.foreach { value =>
      // A Range header cannot be honored when the total size is unknown.
      if (size.isEmpty) throw Failure(501, "NotImplemented")
      val n = size.get
      // The regex must match the whole header, so multi-range values such as "bytes=0-1,5-6" and
      // "bytes=-" get 416.
      val BytesRange = "bytes=([0-9]*)-([0-9]*)".r
      value match {
        case BytesRange(a, b) if a.nonEmpty || b.nonEmpty =>
          // A suffix range with n=100 and "bytes=-30" gives offset 70 and length 30; "bytes=-500"
          // is clamped to offset 0 and length 100.
          try if (a.isEmpty) {
            val suffix = b.toLong
            if (suffix <= 0) throw Failure(416, "InvalidRange")
            offset = math.max(0L, n - suffix)
            length = Some(n - offset)
          } else {
            // The end is clamped to the last byte, so with n=100 both "bytes=10-" and
            // "bytes=10-5000" give length 90. "bytes=50-20" is rejected.
            offset = a.toLong
            val end = if (b.isEmpty) n - 1 else math.min(b.toLong, n - 1)
            if (end < offset && offset < n) throw Failure(416, "InvalidRange")
            length = Some(end - offset + 1)
          } catch { case _: NumberFormatException => throw Failure(416, "InvalidRange") }
          // A start at or past the end, such as "bytes=100-" with n=100, returns 416 with the
          // total size in Content-Range.
          if (offset >= n) {
            e.getResponseHeaders.set("Content-Range", s"bytes */$n")
            throw Failure(416, "InvalidRange")
          }
        case _ => throw Failure(416, "InvalidRange")
      }
    }
    val headers = e.getResponseHeaders
    headers.set("Content-Type", "application/octet-stream")
    size.foreach(_ => headers.set("Accept-Ranges", "bytes"))
    item.creationTimeMs.foreach(t => headers.set("x-amz-meta-creation-time", Instant.ofEpochMilli(t).toString))
    item.lastModifiedTimeMs.foreach(t => headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC))))
    // For example, Content-Range "bytes 70-99/100".
    if (range.nonEmpty) headers.set("Content-Range", s"bytes $offset-${offset + length.get - 1}/${size.get}")
    length.foreach(n => headers.set("Content-Length", n.toString))
    val status = if (range.nonEmpty) 206 else 200
    // A HEAD or an empty body sends headers and returns before any stream is opened.
    if (e.getRequestMethod == "HEAD" || length.contains(0L)) { e.sendResponseHeaders(status, -1); return }
    var position = 0L
    var written = 0L
    var complete = false
    val stream: ArrowDataStream[ByteChunk] = ds.requireView(item.path, DataViews.Bytes)
      .open(AllBytes, new StreamContext(allocator, () => check()))
    try {
      ArrowBlocks.consume(stream, new DataConsumer[ByteChunk] {
        override def start(descriptor: DataDescriptor[ByteChunk]): Unit =
          // When the length is unknown, 0 makes HttpExchange use chunked encoding.
          e.sendResponseHeaders(status, length.getOrElse(0L))
        override def accept(batch: ByteChunk): Unit = {
          check()
          // Skip bytes before the range start and cap at the remaining range length.
          val skip = math.min(batch.length.toLong, math.max(0L, offset - position)).toInt
          val take = math.min(batch.length - skip, length.map(_ - written).getOrElse(Long.MaxValue)).toInt
          if (take > 0) {
            e.getResponseBody.write(batch.bytes, batch.offset + skip, take)
            written += take
            downloadedBytes.add(take)
            audit.add(0, take.toLong)
          }
          position += batch.length
          // Once a range is fully written, RangeComplete stops the stream early; it is caught
          // below and is not an error.
          if (range.nonEmpty && length.contains(written)) {
            complete = true
            throw RangeComplete
          }
        }
      })
      // For a full download, every declared byte and the whole declared size must arrive. Because
      // headers were already sent, a shortfall here only marks the request as failed.
      require(length.forall(_ == written) && (range.nonEmpty || size.forall(_ == position)), "incomplete object stream")
      complete = true
    } catch { case RangeComplete => () } finally stream.close()
    require(complete, "incomplete object stream")
  }
}
