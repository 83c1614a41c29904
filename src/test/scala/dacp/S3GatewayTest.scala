/*
 * Drives the node's S3-compatible HTTPS gateway with an access key from the create-account
 * command: bucket and object listing, whole-object and range reads, S3 error statuses, and
 * header-signed requests, plus the gateway's request counter and access log. send builds presigned
 * requests with Java's HttpClient trusting the test CA, while curl signs the Authorization header
 * instead. One node serves every test and is closed in stop.
 */
package dacp

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.Files
import javax.net.ssl.SSLContext
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import dacp.union.SigV4
import xstream.connector.dacp.wire.Tls

/** The S3 gateway over HTTPS with presigned URLs and SigV4 headers (J11, J12). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class S3GatewayTest:
  private val node = TestNode()
  /**
   * Every signature in this test uses this account's access key and secret, and the account has
   * the reader role.
   */
  private val account = node.admin("create-account", "--subject", "sam", "--role", "reader").head
  private val (key, secret) = (account.path("access_key").asText, account.path("secret").asText)
  private val base = s"https://localhost:${node.server.s3Port.get}"
  private val http =
    val tls = SSLContext.getInstance("TLS")
    // Trust comes from the Tls helper built on the node certificate, key and CA; no key managers
    // are passed, so no client certificate is offered.
    tls.init(null, Array(Tls(TestNode.certs.resolve("node.pem"), TestNode.certs.resolve("node.key"), TestNode.certs.resolve("ca.pem")).trustManager), null)
    HttpClient.newBuilder().sslContext(tls).build()
  private val readme = Files.readAllBytes(TestNode.data.resolve("public/readme.txt"))

  @AfterAll def stop(): Unit = node.close()

  /**
   * sign turns the URI into a presigned one valid for 60 seconds; tests replace it to tamper with
   * the signature or to reuse an already expired one.
   */
  private def send(path: String, method: String = "GET", range: Option[String] = None, seconds: Long = 60,
                   sign: URI => URI = u => SigV4.presign(u, key, secret, 60)): HttpResponse[Array[Byte]] =
    val b = HttpRequest.newBuilder(sign(URI(base + path))).method(method, HttpRequest.BodyPublishers.noBody())
    // Range is sent as a raw header value, and every method is sent with an empty body.
    range.foreach(b.header("Range", _))
    http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray())
  /** A request signed in the Authorization header, by curl. */
  private def curl(args: String*): Array[Byte] =
    // curl's --aws-sigv4 signs for region us-east-1 and service s3, the payload hash header is
    // UNSIGNED-PAYLOAD, and the response body is read from the process output.
    ProcessBuilder((Seq("curl", "-s", "--cacert", TestNode.certs.resolve("ca.pem").toString, "--aws-sigv4", "aws:amz:us-east-1:s3",
      "--user", s"$key:$secret", "-H", "x-amz-content-sha256: UNSIGNED-PAYLOAD") ++ args)*).start().getInputStream.readAllBytes()
  private def body(path: String) = String(send(path).body)
  /**
   * Extracts Key elements with a regex, in document order, without unescaping XML entities.
   */
  private def keys(xml: String) = "<Key>([^<]*)</Key>".r.findAllMatchIn(xml).map(_.group(1)).toVector

  @Test def listsPublishedBucketsAndObjects(): Unit =
    val buckets = "<Name>([^<]*)</Name>".r.findAllMatchIn(body("/")).map(_.group(1)).toVector
    // Only the public and embargoed datasets appear as buckets; the private staff dataset is
    // absent.
    assertEquals(Vector("archive", "demo"), buckets)
    // Keys drop the leading slash; with a slash delimiter the folder becomes a CommonPrefixes
    // entry, and prefix limits the keys to that folder.
    assertEquals(Vector("readme.txt", "reports/summary.csv", "scores.arrow"), keys(body("/demo?list-type=2")))
    val folders = body("/demo?list-type=2&delimiter=%2F")
    assertEquals(Vector("readme.txt", "scores.arrow"), keys(folders))
    assertTrue(folders.contains("<CommonPrefixes><Prefix>reports/</Prefix></CommonPrefixes>"))
    assertEquals(Vector("reports/summary.csv"), keys(body("/demo?list-type=2&prefix=reports%2F")))
    val page = body("/demo?list-type=2&max-keys=1")
    // A max-keys=1 page returns a token that, URL-encoded and sent back, yields the next key; the
    // marker form lists strictly after the given key.
    val token = "<NextContinuationToken>([^<]*)</NextContinuationToken>".r.findFirstMatchIn(page).get.group(1)
    assertEquals(Vector("reports/summary.csv"), keys(body(s"/demo?list-type=2&max-keys=1&continuation-token=${java.net.URLEncoder.encode(token, "UTF-8")}")))
    assertEquals(Vector("scores.arrow"), keys(body("/demo?marker=reports%2Fsummary.csv")))

  @Test def getsObjectsAndRanges(): Unit =
    assertArrayEquals(readme, send("/demo/readme.txt").body)
    // Range forms: 0-9 gives the first ten bytes, -5 the last five, and 5- everything from offset
    // five with status 206.
    assertArrayEquals(readme.take(10), send("/demo/readme.txt", range = Some("bytes=0-9")).body)
    assertArrayEquals(readme.takeRight(5), send("/demo/readme.txt", range = Some("bytes=-5")).body)
    val tail = send("/demo/readme.txt", range = Some("bytes=5-"))
    assertEquals(206, tail.statusCode)
    assertArrayEquals(readme.drop(5), tail.body)
    // A HEAD request through curl -I, with headers lowercased, must report the file size as
    // content-length and carry last-modified.
    val head = String(curl("-I", s"$base/demo/scores.arrow")).toLowerCase
    assertTrue(head.startsWith("http/1.1 200"))
    assertTrue(head.contains(s"content-length: ${Files.size(TestNode.data.resolve("public/scores.arrow"))}"))
    assertTrue(head.contains("last-modified: "))

  @Test def refusesWithTheS3Codes(): Unit =
    assertEquals(403, send("/staff/readme.txt").statusCode)
    assertEquals(404, send("/demo/missing.txt").statusCode)
    assertEquals(404, send("/nobucket/readme.txt").statusCode)
    // Inserting a 0 into the signature value must break verification and give 403.
    assertEquals(403, send("/demo/readme.txt", sign = u => URI(SigV4.presign(u, key, secret, 60).toString.replace("X-Amz-Signature=", "X-Amz-Signature=0"))).statusCode)
    // A presign valid for one second and used after 2.1 seconds must be refused as expired.
    val expired = SigV4.presign(URI(base + "/demo/readme.txt"), key, secret, 1)
    Thread.sleep(2100)
    assertEquals(403, send("/demo/readme.txt", sign = _ => expired).statusCode)
    // PUT gives 405, a range starting past the end 416, and an unsupported subresource such as acl
    // 501.
    assertEquals(405, send("/demo/readme.txt", "PUT").statusCode)
    assertEquals(416, send("/demo/readme.txt", range = Some(s"bytes=${readme.length + 10}-")).statusCode)
    assertEquals(501, send("/demo/readme.txt?acl").statusCode)

  @Test def signedHeadersCountedAndLogged(): Unit =
    assertArrayEquals(readme, curl(s"$base/demo/readme.txt"))
    // The web status endpoint is plain HTTP on the node's web port and must count at least one S3
    // request.
    val status = xstream.data.Data.mapper.readTree(HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI(s"http://127.0.0.1:${node.server.webPort.get}/api/s3")).build(), HttpResponse.BodyHandlers.ofString()).body)
    assertTrue(status.path("requests_total").asLong >= 1)
    // Rereads every access-log file each time it is evaluated, so eventually sees lines written
    // after the request returned.
    def log = Files.list(node.dir.resolve("access")).toArray.map(p => Files.readString(p.asInstanceOf[java.nio.file.Path])).mkString
    assertTrue(TestNode.eventually(log)(_.contains("readme.txt")).contains("readme.txt"))
