package dacp.union

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.JsonNode
import io.grpc.{Context, Contexts, Grpc, Metadata, ServerCall, ServerCallHandler, ServerInterceptor, Status}
import io.grpc.netty.{GrpcSslContexts, NettyServerBuilder}
import io.netty.handler.ssl.ClientAuth
import java.security.cert.X509Certificate
import java.util.concurrent.{CancellationException, TimeoutException}
import java.util.function.Consumer
import javax.net.ssl.SSLPeerUnverifiedException
import org.apache.arrow.flight.{Action, CallStatus, FlightProducer, FlightRuntimeException, FlightServer, Result, Ticket}
import org.apache.arrow.flight.FlightProducer.{ServerStreamListener, StreamListener}
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import org.apache.arrow.vector.types.pojo.Schema
import org.slf4j.LoggerFactory
import scala.jdk.CollectionConverters.*
import scala.util.Try
import scala.util.control.NonFatal
import xstream.connector.dacp.wire.Tls
import xstream.data.PluginSchemas
import xstream.execution.{OperatorFrame, OperatorFrames}

/**
 * The authenticated caller of a Flight call.
 *  - `token`: a bearer token from create-token; `permissions` come from the subject's role.
 *  - `peer`: the node's internal token, or a CA-signed client certificate without a Union grant.
 *  - `union`: a CA-signed client certificate whose fingerprint has an active grant-union.
 * `certificate` is the client certificate identity of peer and union principals; `active` re-checks
 * the credential (for union principals: the grant) each time it is called.
 */
final case class Principal(
    kind: String,
    subject: String,
    unionId: Option[String],
    certificate: Option[String],
    credentialId: Option[String],
    permissions: Set[String],
    active: () => Boolean
)

/**
 * Flight transport security and the Union RPC helpers. The principal of a network call lives in
 * the gRPC Context of the call, which Flight carries onto the thread that runs the producer method;
 * code with no such context (the dashboard, S3, tests calling the producer) is "unauthenticated".
 */
object Rpc:
  val MaxMessage: Int = 64 * 1024 * 1024
  val Prefix = "dacp.union."
  /** Request header listing the node identities a call was proxied through, comma separated. */
  val ProxyHopsHeader = "x-proxy-hops"

  private val log = LoggerFactory.getLogger(getClass)
  private val PrincipalKey: Context.Key[Principal] = Context.key("dacp-principal")
  private val HopsKey: Context.Key[Vector[String]] = Context.key("dacp-proxy-hops")
  private val CredentialsKey: Context.Key[Credentials] = Context.key("dacp-credentials")
  private val Authorization = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)
  private val Hops = Metadata.Key.of(ProxyHopsHeader, Metadata.ASCII_STRING_MARSHALLER)

  /**
   * TLS with the node certificate; client certificates are optional and must chain to the CA.
   * Every call is authenticated by a gRPC interceptor; one with no usable credential ends as
   * UNAUTHENTICATED before it reaches the producer.
   */
  def secure(b: FlightServer.Builder, tls: Tls, credentials: Option[Credentials]): FlightServer.Builder =
    // Flight needs its own TLS settings for a grpc+tls location; the consumer below replaces its
    // SSL context with one that also asks for client certificates.
    b.useTls(tls.cert.toFile, tls.key.toFile)
    val consumer: Consumer[NettyServerBuilder] = nb =>
      nb.sslContext(GrpcSslContexts.forServer(tls.cert.toFile, tls.key.toFile)
        .trustManager(tls.ca.toFile).clientAuth(ClientAuth.OPTIONAL).build())
      nb.intercept(Authenticator(tls, credentials))
    b.transportHint("grpc.builderConsumer", consumer)

  /** True inside a network call that was authenticated; false for in-process calls. */
  def isAuthenticatedCall: Boolean = PrincipalKey.get() != null

  def principal: Principal =
    Option(PrincipalKey.get()).getOrElse(throw UnionFailure(org.apache.arrow.flight.FlightStatusCode.UNAUTHENTICATED, "no authenticated caller"))

  /** The caller's certificate identity when it has one, else its subject. */
  def identity: String = { val p = principal; p.certificate.getOrElse(p.subject) }

  /** Node identities the current call was proxied through (empty in-process). */
  def proxyHops: Vector[String] = Option(HopsKey.get()).getOrElse(Vector.empty)

  /** In-process calls and peer principals pass, union principals need an active grant, tokens the permission. */
  def requirePermission(p: String): Unit =
    if isAuthenticatedCall then
      val c = principal
      val ok = c.kind match
        case "peer"  => true
        case "union" => c.active()
        case "token" => c.permissions(p)
        case _       => false
      if !ok then throw CallStatus.UNAUTHORIZED.withDescription(s"permission required: $p").toRuntimeException

  /** The caller must be a union principal whose certificate has an active grant of `unionId`. */
  def requireUnion(unionId: String): Unit =
    val c = principal
    val granted = c.kind == "union" && c.certificate.exists(id =>
      Option(CredentialsKey.get()).exists(_.union(unionId, id).nonEmpty))
    if !granted then throw UnionFailure(org.apache.arrow.flight.FlightStatusCode.UNAUTHORIZED, "Union grant required")

  /** Union output tickets: a JSON object whose "type" is Prefix + "output". */
  def isTicket(bytes: Array[Byte]): Boolean =
    bytes.nonEmpty && bytes(0) == '{' &&
      Try(Json.mapper.readTree(bytes)).toOption.exists(n => n != null && n.isObject && n.path("type").asText == Prefix + "output")

  /**
   * Runs a Union action: `handler(op, body, who)` with op = the type without Prefix, the JSON body
   * and the caller identity; its result is sent as the single Flight result. A failure goes to
   * `onFailure` and to the client (UnionFailure with its own code).
   */
  def action(ctx: FlightProducer.CallContext, a: Action, out: StreamListener[Result], onFailure: Throwable => Unit)(
      handler: (String, JsonNode, String) => JsonNode): Unit =
    try
      require(a.getType.startsWith(Prefix), "unknown Union action")
      val n = Json.mapper.readTree(a.getBody)
      require(n != null && n.isObject, "action body must be a JSON object")
      val result = handler(a.getType.stripPrefix(Prefix), n, identity)
      out.onNext(Result(Json.mapper.writeValueAsBytes(result)))
      out.onCompleted()
    catch
      case NonFatal(t) =>
        onFailure(t)
        out.onError(status(t))

  /** Decodes a Union ticket and runs `handler(ticket, who)`, which writes and completes the stream. */
  def stream(ctx: FlightProducer.CallContext, ticket: Ticket, listener: ServerStreamListener, onFailure: Throwable => Unit)(
      handler: (JsonNode, String) => Unit): Unit =
    try
      val n = Json.mapper.readTree(ticket.getBytes)
      require(n != null && n.isObject, "Union ticket must be a JSON object")
      handler(n, identity)
    catch
      case NonFatal(t) =>
        onFailure(t)
        listener.error(status(t))

  /** The frame encoding of Union streams: one frame per row of the single VarBinary column. */
  object Frames:
    def schema: Schema = PluginSchemas.bytes
    def encode(f: OperatorFrame): Array[Byte] = OperatorFrames.encode(f)

  /** Writes operator frames to a Flight stream, waiting for the client when it is not ready. */
  final class Sink(allocator: BufferAllocator, listener: ServerStreamListener, frames: Frames.type) extends AutoCloseable:
    private val root = VectorSchemaRoot.create(frames.schema, allocator)

    def start(): Unit = listener.start(root)

    def frame(f: OperatorFrame): Unit =
      while !listener.isReady && !listener.isCancelled do Thread.sleep(10)
      if listener.isCancelled then throw CancellationException("stream cancelled")
      root.clear()
      root.allocateNew()
      root.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, frames.encode(f))
      root.setRowCount(1)
      listener.putNext()

    def completed(): Unit = listener.completed()

    def close(): Unit = root.close()

  /** The Flight error a failure is reported as. Unexpected failures hide their message. */
  private def status(t: Throwable): FlightRuntimeException = t match
    case e: FlightRuntimeException => e
    case e: UnionFailure => CallStatus(e.code).withDescription(e.getMessage).toRuntimeException
    case _: JacksonException => CallStatus.INVALID_ARGUMENT.withDescription("invalid JSON").toRuntimeException
    case e: IllegalArgumentException =>
      CallStatus.INVALID_ARGUMENT.withDescription(String.valueOf(e.getMessage).stripPrefix("requirement failed: ")).toRuntimeException
    case _: CancellationException => CallStatus.CANCELLED.withDescription("request cancelled").toRuntimeException
    case _: TimeoutException => CallStatus.TIMED_OUT.withDescription("request timed out").toRuntimeException
    case _: SecurityException => CallStatus.UNAUTHORIZED.withDescription("access denied").toRuntimeException
    case e =>
      log.warn("Union request failed", e)
      CallStatus.INTERNAL.withDescription("internal error").toRuntimeException

  /** Authenticates each call and puts its principal into the call's gRPC Context. */
  private final class Authenticator(tls: Tls, credentials: Option[Credentials]) extends ServerInterceptor:
    override def interceptCall[Q, R](call: ServerCall[Q, R], headers: Metadata, next: ServerCallHandler[Q, R]): ServerCall.Listener[Q] =
      val result =
        try authenticate(certificate(call), Option(headers.getAll(Authorization)).map(_.asScala.toVector).getOrElse(Vector.empty))
            .toRight(Status.UNAUTHENTICATED.withDescription("authentication required"))
            .flatMap(p => hops(headers).map(p -> _))
        catch
          case NonFatal(e) =>
            log.warn("authentication failed", e)
            Left(Status.UNAUTHENTICATED.withDescription("authentication failed"))
      result match
        case Right((p, h)) =>
          val ctx = Context.current().withValues(PrincipalKey, p, HopsKey, h, CredentialsKey, credentials.orNull)
          Contexts.interceptCall(ctx, call, headers, next)
        case Left(s) =>
          call.close(s, Metadata())
          new ServerCall.Listener[Q] {}

    /** Identity of a client certificate that chains to the CA, if the client presented one. */
    private def certificate(call: ServerCall[?, ?]): Option[(String, X509Certificate)] =
      Option(call.getAttributes.get(Grpc.TRANSPORT_ATTR_SSL_SESSION)).flatMap { session =>
        val chain =
          try session.getPeerCertificates.toVector.collect { case c: X509Certificate => c }
          catch case _: SSLPeerUnverifiedException => Vector.empty
        Option.when(tls.trusted(chain))(Tls.identity(chain.head) -> chain.head)
      }

    private def authenticate(cert: Option[(String, X509Certificate)], authorization: Vector[String]): Option[Principal] =
      val id = cert.map(_._1)
      if authorization.nonEmpty then
        // A presented token decides alone: a wrong, revoked or expired one is never ignored.
        for
          value <- authorization.headOption if authorization.size == 1
          token <- Some(value.trim) if token.regionMatches(true, 0, "Bearer ", 0, 7)
          c <- credentials
          e <- c.bearer(token.substring(7).trim)
        yield
          val active = () => c.valid(e.id)
          if e.kind == "internal" then Principal("peer", e.subject, None, id, Some(e.id), Set.empty, active)
          else Principal("token", e.subject, None, None, Some(e.id), c.permissions(e.subject), active)
      else
        cert.map { (identity, x509) =>
          credentials.flatMap(_.grant(identity)) match
            case Some(g) =>
              val c = credentials.get
              Principal("union", g.subject, Some(g.unionId), Some(identity), Some(g.id), Set.empty, () => c.valid(g.id))
            case None =>
              Principal("peer", x509.getSubjectX500Principal.getName, None, Some(identity), None, Set.empty, () => true)
        }

    private def hops(headers: Metadata): Either[Status, Vector[String]] =
      val values = Option(headers.getAll(Hops)).map(_.asScala.toVector).getOrElse(Vector.empty)
        .flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty)
      if values.size <= 16 && values.forall(_.matches("sha256:[0-9a-f]{64}")) then Right(values)
      else Left(Status.INVALID_ARGUMENT.withDescription(s"invalid $ProxyHopsHeader header"))
