package dacp.union.collaboration

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.grpc.netty.{GrpcSslContexts, NettyChannelBuilder}
import java.net.URI
import java.security.cert.{CertificateException, X509Certificate}
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}
import javax.net.ssl.X509TrustManager
import org.apache.arrow.flight.{CallOptions, FlightClient, FlightGrpcUtils, Ticket}
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.VarBinaryVector
import scala.jdk.CollectionConverters.*
import dacp.union.{Json, Rpc}
import xstream.connector.dacp.wire.Tls

/**
 * Output streams and data clients to other nodes, pinned to the producer's certificate identity:
 * the node presents its own certificate, and the peer's certificate must chain to the CA and, when
 * an identity is given, have exactly that identity.
 */
final class CollaborationClient(tls: Tls) extends AutoCloseable:
  private val allocator = RootAllocator()
  private val clients = ConcurrentHashMap[(String, Option[String]), FlightClient]()

  /** A stream of encoded frames from a peer's Union output. */
  trait RemoteStream extends AutoCloseable:
    def next(): Option[Array[Byte]]

  /** Reads the Union stream `op` (a ticket of type Prefix + op with the fields of `body`) from `origin`. */
  def stream(origin: String, op: String, body: JsonNode, identity: Option[String], timeoutSeconds: Long): RemoteStream =
    val ticket = body.deepCopy[ObjectNode]().put("type", Rpc.Prefix + op)
    val flight = dataClient(origin, identity).getStream(Ticket(Json.mapper.writeValueAsBytes(ticket)),
      CallOptions.timeout(timeoutSeconds, TimeUnit.SECONDS))
    new RemoteStream:
      private var rows = Iterator.empty[Array[Byte]]
      private var ended = false
      private var closed = false
      def next(): Option[Array[Byte]] = synchronized:
        while !rows.hasNext && !ended do
          if flight.next() then
            val root = flight.getRoot
            val column = root.getVector(0).asInstanceOf[VarBinaryVector]
            rows = (0 until root.getRowCount).map(column.get).iterator
          else ended = true
        Option.when(rows.hasNext)(rows.next())
      def close(): Unit = synchronized:
        if !closed then
          closed = true
          if !ended then flight.cancel("remote output closed", null)
          flight.close()

  /** A Flight client for `origin`, shared and closed with this object. */
  def dataClient(origin: String, identity: Option[String]): FlightClient =
    clients.computeIfAbsent((Json.origin(origin), identity), _ => open(URI(origin), identity))

  private def open(u: URI, identity: Option[String]): FlightClient =
    val trust = new X509TrustManager:
      def getAcceptedIssuers: Array[X509Certificate] = tls.trustManager.getAcceptedIssuers
      def checkClientTrusted(chain: Array[X509Certificate], auth: String): Unit = throw CertificateException("client side only")
      def checkServerTrusted(chain: Array[X509Certificate], auth: String): Unit =
        tls.trustManager.checkServerTrusted(chain, auth)
        if identity.exists(_ != Tls.identity(chain(0))) then throw CertificateException("producer identity mismatch")
    val ssl = GrpcSslContexts.forClient().trustManager(trust).keyManager(tls.privateKey, tls.chain*).build()
    val channel = NettyChannelBuilder.forAddress(u.getHost, u.getPort).sslContext(ssl)
      .maxInboundMessageSize(Rpc.MaxMessage).build()
    FlightGrpcUtils.createFlightClient(allocator, channel)

  def close(): Unit =
    clients.values.asScala.foreach(_.close())
    clients.clear()
    allocator.close()
