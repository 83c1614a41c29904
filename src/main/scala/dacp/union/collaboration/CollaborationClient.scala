package dacp.union.collaboration

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.flight.FlightClient
import xstream.connector.dacp.wire.Tls

/** Output streams and data clients to other nodes, pinned to the producer's certificate identity. */
final class CollaborationClient(tls: Tls) extends AutoCloseable:
  private val Issue = "Union worker"

  /** A stream of encoded frames from a peer's Union output. */
  trait RemoteStream extends AutoCloseable:
    def next(): Option[Array[Byte]]

  def stream(origin: String, op: String, body: JsonNode, identity: Option[String], timeoutSeconds: Long): RemoteStream =
    throw UnsupportedOperationException(Issue)

  def dataClient(origin: String, identity: Option[String]): FlightClient = throw UnsupportedOperationException(Issue)

  def close(): Unit = ()
