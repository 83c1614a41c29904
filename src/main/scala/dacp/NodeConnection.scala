/*
 * Opens a Flight client to the origin of a URI using the configured CA, certificate and key,
 * choosing the credential by that origin.
 */
package dacp

import java.nio.file.Files
import org.apache.arrow.flight.FlightClient
import org.apache.arrow.memory.BufferAllocator
import xstream.connector.dacp.wire.ClientTransport

object NodeConnection:

  def open(config: Config, allocator: BufferAllocator, value: String): FlightClient =
    // The parse result is discarded; the call is made only for its checks on value.
    DacpUri.parse(value, false)
    val origin = DacpUri.origin(value)
    ClientTransport.open(
      allocator,
      origin,
      Some(config.ca),
      Some(config.cert),
      Some(config.key),
      // Own node uses the internal token, remote nodes their configured credential file
      if origin == DacpUri.origin(config.uri("")) then Some(config.internalToken)
      else config.remoteItemCredentials.get(origin).map(Files.readString(_).trim)
    )
