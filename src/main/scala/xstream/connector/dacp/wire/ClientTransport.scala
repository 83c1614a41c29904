package xstream.connector.dacp.wire

import java.io.InputStream
import java.net.URI
import java.nio.file.{Files, Path}
import org.apache.arrow.flight.{CallHeaders, CallInfo, CallStatus, FlightClient, FlightClientMiddleware, Location}
import org.apache.arrow.memory.BufferAllocator
import scala.collection.mutable.ArrayBuffer

/** Flight clients for node origins: TLS, optional client certificate, optional bearer token. */
object ClientTransport:
  /**
   * `origin` is "dacp://host:port". The server certificate must chain to `ca` (the JVM's trust store
   * when None); `cert`/`key` (PEM chain, PKCS#8 key) are presented as the client certificate. A
   * token is sent as "authorization: Bearer <token>" on every call.
   */
  def open(
      allocator: BufferAllocator,
      origin: String,
      ca: Option[Path],
      cert: Option[Path],
      key: Option[Path],
      token: Option[String]
  ): FlightClient =
    val u = URI(origin)
    require(u.getScheme == "dacp" && u.getHost != null && u.getPort > 0, s"invalid origin: $origin")
    require(cert.isDefined == key.isDefined, "a client certificate needs its key")
    token.foreach(t => require(t.nonEmpty && !t.exists(_.isControl), "invalid token"))
    val b = FlightClient.builder(allocator, Location.forGrpcTls(u.getHost, u.getPort))
    // The builder reads the streams in build(), so they stay open until then.
    val streams = ArrayBuffer.empty[InputStream]
    def read(p: Path): InputStream = { val in = Files.newInputStream(p); streams += in; in }
    try
      ca.foreach(p => b.trustedCertificates(read(p)))
      for c <- cert; k <- key do b.clientCertificate(read(c), read(k))
      token.foreach(t => b.intercept(Bearer(t)))
      b.build()
    finally streams.foreach(_.close())

  private final class Bearer(token: String) extends FlightClientMiddleware.Factory:
    def onCallStarted(info: CallInfo): FlightClientMiddleware = new FlightClientMiddleware:
      def onBeforeSendingHeaders(headers: CallHeaders): Unit = headers.insert("authorization", s"Bearer $token")
      def onHeadersReceived(headers: CallHeaders): Unit = ()
      def onCallCompleted(status: CallStatus): Unit = ()
