/*
 * Checks S3 requests signed with AWS Signature Version 4 against the accounts in Credentials, and
 * builds presigned GET URLs. authenticate picks the Authorization-header form or the presigned
 * query form, checks its shape and time window, then hands off to verify. verify resolves the
 * access key, rebuilds the canonical request through canonical and compares it with sign's HMAC
 * result. presign uses the same canonical, sign and encode steps. Every rejected request surfaces
 * as a SecurityException raised through deny, while presign rejects bad arguments with require.
 */
package dacp.union

import java.net.{URI, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.time.{Instant, ZoneOffset}
import java.time.format.DateTimeFormatter
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import scala.util.Try

/**
 * AWS Signature Version 4 for the read-only S3 gateway (service "s3", any region): the
 * Authorization header form and the presigned query form.
 */
object SigV4:
  private val Algorithm = "AWS4-HMAC-SHA256"
  private val Unsigned = "UNSIGNED-PAYLOAD"
  /**
   * The header form accepts only this hash or UNSIGNED-PAYLOAD, so a request body is never hashed.
   */
  private val EmptyHash = Credentials.hash("")
  /** Allowed distance between the signing time and the server clock (as S3: 15 minutes). */
  private val SkewMs = 15 * 60 * 1000L
  /**
   * Seven days in seconds, the upper bound for X-Amz-Expires when presigning and when verifying.
   */
  private val MaxExpires = 604800L
  /**
   * Its first eight characters are the calendar date that the credential scope must repeat.
   */
  private val DateTime = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)

  /** Decoded query parameters in order, duplicates kept. */
  def query(uri: URI): Seq[(String, String)] =
    // Empty pieces such as those in "a=1&&b" are dropped; a piece without "=" gets an empty value,
    // and URLDecoder also turns "+" into a space.
    Option(uri.getRawQuery).filter(_.nonEmpty).toSeq.flatMap(_.split("&", -1)).filter(_.nonEmpty).map { p =>
      val i = p.indexOf('=')
      if i < 0 then decode(p) -> "" else decode(p.substring(0, i)) -> decode(p.substring(i + 1))
    }

  /**
   * Checks a signed request and returns the account that signed it. Throws SecurityException for a
   * wrong or missing signature, an unknown, revoked or expired access key, or an expired URL.
   */
  def authenticate(method: String, uri: URI, headers: Map[String, Vector[String]], credentials: Credentials): Credentials.Entry =
    def header(name: String): Vector[String] =
      headers.toVector.filter(_._1.equalsIgnoreCase(name)).flatMap(_._2)
    val params = query(uri)
    // The prefix match is case-sensitive, so a lowercase "x-amz-" parameter counts as an ordinary
    // parameter and is signed like one.
    val amz = params.filter(_._1.startsWith("X-Amz-"))
    val authorization = header("authorization")
    deny(authorization.nonEmpty && amz.nonEmpty, "both header and query signatures")
    val now = Json.now()
    if authorization.nonEmpty then
      deny(authorization.size != 1, "several Authorization headers")
      val value = authorization.head.trim
      deny(!value.startsWith(Algorithm + " "), "unsupported authorization scheme")
      // Each part is split at its first "=", since signature values never contain one but
      // credentials contain slashes.
      val parts = value.substring(Algorithm.length).split(",").map(_.trim).filter(_.nonEmpty).map { p =>
        val i = p.indexOf('='); deny(i < 0, "malformed Authorization header"); p.substring(0, i) -> p.substring(i + 1)
      }
      // The length check catches a repeated name that the set comparison alone would hide.
      deny(parts.map(_._1).toSet != Set("Credential", "SignedHeaders", "Signature") || parts.length != 3, "malformed Authorization header")
      val a = parts.toMap
      val date = single(header("x-amz-date"), "x-amz-date")
      val payload = single(header("x-amz-content-sha256"), "x-amz-content-sha256")
      deny(payload != Unsigned && payload != EmptyHash, "unsupported payload hash")
      val signed = signedHeaders(a("SignedHeaders"))
      deny(!signed.contains("x-amz-date") || !signed.contains("x-amz-content-sha256"), "x-amz headers must be signed")
      val time = parseTime(date)
      // The window applies both ways: a signing time more than 15 minutes in the past or future
      // fails.
      deny(math.abs(now - time) > SkewMs, "request time too skewed")
      verify(method, uri, params, headers, a("Credential"), date, signed, payload, a("Signature"), credentials)
    else
      // Checked before toMap, which would otherwise silently keep only the last duplicate.
      deny(amz.map(_._1).distinct.size != amz.size, "duplicate signature parameters")
      val q = amz.toMap
      deny(q.keySet != Set("X-Amz-Algorithm", "X-Amz-Credential", "X-Amz-Date", "X-Amz-Expires", "X-Amz-SignedHeaders", "X-Amz-Signature"),
        "unsupported presigned parameters")
      deny(q("X-Amz-Algorithm") != Algorithm, "unsupported algorithm")
      val time = parseTime(q("X-Amz-Date"))
      // A non-numeric value becomes -1 and so fails the range check below.
      val expires = Try(q("X-Amz-Expires").toLong).getOrElse(-1L)
      deny(expires < 1 || expires > MaxExpires, "invalid X-Amz-Expires")
      deny(time - now > SkewMs, "request time in the future")
      // Example: with X-Amz-Date at time T and X-Amz-Expires 60, the URL works until T + 60000 ms.
      deny(now > time + expires * 1000L, "presigned URL expired")
      // Only the signature itself is left out; every other parameter, including the caller's own,
      // is part of the canonical query.
      val unsigned = params.filterNot(_._1 == "X-Amz-Signature")
      verify(method, uri, unsigned, headers, q("X-Amz-Credential"), q("X-Amz-Date"), signedHeaders(q("X-Amz-SignedHeaders")),
        Unsigned, q("X-Amz-Signature"), credentials)

  /**
   * A presigned GET URL for `url` valid for `seconds` (1..604800) from `now` (ms), signed in
   * `region`. Query parameters already on the URL are kept and signed.
   */
  def presign(url: URI, accessKey: String, secret: String, seconds: Long, now: Long = Json.now(), region: String = "us-east-1"): URI =
    require(Set("http", "https")(url.getScheme) && url.getHost != null, "expected an http(s) URL with a host")
    require(seconds >= 1 && seconds <= MaxExpires, s"seconds must be 1..$MaxExpires")
    val existing = query(url)
    require(!existing.exists(_._1.startsWith("X-Amz-")), "URL already carries X-Amz- parameters")
    val date = DateTime.format(Instant.ofEpochMilli(now))
    val scope = s"${date.take(8)}/$region/s3/aws4_request"
    val params = existing ++ Seq(
      "X-Amz-Algorithm" -> Algorithm, "X-Amz-Credential" -> s"$accessKey/$scope", "X-Amz-Date" -> date,
      "X-Amz-Expires" -> seconds.toString, "X-Amz-SignedHeaders" -> "host")
    val host = hostOf(url)
    // Only the host header is signed and the payload is UNSIGNED-PAYLOAD, so the URL does not
    // depend on other headers or on a body.
    val request = canonical("GET", url, params, Vector(s"host:$host"), "host", Unsigned)
    val signature = sign(secret, date, region, request)
    val q = (params :+ ("X-Amz-Signature" -> signature)).map((k, v) => s"${encode(k)}=${encode(v)}").mkString("&")
    // An empty path becomes "/", and any fragment of the input URL is dropped.
    URI(s"${url.getScheme}://${url.getRawAuthority}${Option(url.getRawPath).filter(_.nonEmpty).getOrElse("/")}?$q")

  private def verify(method: String, uri: URI, params: Seq[(String, String)], headers: Map[String, Vector[String]],
      credential: String, date: String, signed: Vector[String], payload: String, signature: String,
      credentials: Credentials): Credentials.Entry =
    // Expected form "<access key>/<yyyyMMdd>/<region>/s3/aws4_request"; the region may be any
    // non-empty text and is reused when signing.
    val c = credential.split("/", -1)
    deny(c.length != 5 || c(3) != "s3" || c(4) != "aws4_request" || c(2).isEmpty, "invalid credential scope")
    deny(c(1) != date.take(8), "credential date does not match the request date")
    deny(!signed.contains("host"), "host must be signed")
    // The lookup happens only after the scope checks, and it finds only accounts that are neither
    // revoked nor expired.
    val account = credentials.account(c(0)).getOrElse(throw SecurityException("unknown, revoked or expired access key"))
    val lines = signed.map { name =>
      val values = headers.toVector.filter(_._1.equalsIgnoreCase(name)).flatMap(_._2)
      deny(values.isEmpty, s"signed header missing: $name")
      // Repeated headers are joined with commas and inner whitespace runs collapse to one space,
      // as the canonical form expects.
      s"$name:${values.map(_.trim.replaceAll("\\s+", " ")).mkString(",")}"
    }
    val request = canonical(method, uri, params, lines, signed.mkString(";"), payload)
    val expected = sign(account.secret, date, c(2), request)
    // Constant-time comparison of the hex strings.
    deny(!MessageDigest.isEqual(expected.getBytes(UTF_8), signature.getBytes(UTF_8)), "signature mismatch")
    account

  private def canonical(method: String, uri: URI, params: Seq[(String, String)], headerLines: Vector[String],
      signed: String, payload: String): String =
    val path = Option(uri.getRawPath).filter(_.nonEmpty).getOrElse("/")
    // A literal "+" is protected as %2B before decoding so it stays a plus, then the whole path is
    // re-encoded with slashes kept.
    val canonicalPath = encode(URLDecoder.decode(path.replace("+", "%2B"), UTF_8), keepSlash = true)
    // Pairs are sorted after encoding, first by key and then by value.
    val canonicalQuery = params.map((k, v) => encode(k) -> encode(v)).sorted.map((k, v) => s"$k=$v").mkString("&")
    // Each header line ends in a newline, so joining with "\n" leaves the blank line that
    // separates the headers from the signed-header list.
    Vector(method, canonicalPath, canonicalQuery, headerLines.map(_ + "\n").mkString, signed, payload).mkString("\n")

  private def sign(secret: String, date: String, region: String, request: String): String =
    val scope = s"${date.take(8)}/$region/s3/aws4_request"
    val toSign = s"$Algorithm\n$date\n$scope\n${Credentials.hash(request)}"
    // The signing key is an HMAC chain seeded with "AWS4" + secret over the date, region, "s3" and
    // "aws4_request".
    val key = Vector(date.take(8), region, "s3", "aws4_request").foldLeft(s"AWS4$secret".getBytes(UTF_8))(hmac)
    HexFormat.of.formatHex(hmac(key, toSign))

  private def hmac(key: Array[Byte], data: String): Array[Byte] =
    val m = Mac.getInstance("HmacSHA256")
    m.init(SecretKeySpec(key, "HmacSHA256"))
    m.doFinal(data.getBytes(UTF_8))

  /** AWS URI encoding: everything but A-Z a-z 0-9 - . _ ~ (and "/" in paths) as %XX of UTF-8. */
  private def encode(s: String, keepSlash: Boolean = false): String =
    val b = StringBuilder()
    s.getBytes(UTF_8).foreach { byte =>
      // The c < 128 test keeps bytes that map to non-ASCII letters encoded; for example, "é"
      // becomes "%C3%A9".
      val c = (byte & 0xff).toChar
      if c.isLetterOrDigit && c < 128 || "-._~".contains(c) || keepSlash && c == '/' then b += c
      else b ++= f"%%${byte & 0xff}%02X"
    }
    b.toString

  private def decode(s: String): String = URLDecoder.decode(s, UTF_8)

  private def hostOf(url: URI): String =
    val default = if url.getScheme == "https" then 443 else 80
    if url.getPort == -1 || url.getPort == default then url.getHost else s"${url.getHost}:${url.getPort}"

  private def signedHeaders(s: String): Vector[String] =
    val v = s.split(";", -1).toVector
    // Splitting with -1 makes a trailing or doubled ";" produce an empty name, which fails here
    // along with unsorted, uppercase or repeated names.
    deny(v.exists(h => h.isEmpty || h != h.toLowerCase || h.exists(_.isWhitespace)) || v != v.sorted || v.distinct != v,
      "invalid SignedHeaders")
    v

  private def single(values: Vector[String], name: String): String =
    deny(values.size != 1, s"exactly one $name header required")
    values.head.trim

  private def parseTime(s: String): Long =
    // Any parse failure, including a wrong length or a time zone suffix other than Z, is reported
    // as a SecurityException.
    Try(Instant.from(DateTime.parse(s)).toEpochMilli).getOrElse(throw SecurityException("invalid X-Amz-Date"))

  private def deny(condition: Boolean, message: String): Unit = if condition then throw SecurityException(message)
