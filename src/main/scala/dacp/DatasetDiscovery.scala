package dacp

import dacp.protocol.Metadata
import org.apache.arrow.flight._
import org.apache.arrow.vector.ipc.message.IpcOption
import xstream.data._

/** Maps catalog metadata into Flight discovery objects. */
object DatasetDiscovery {
  /** Builds Protocol Buffer metadata for a dataset.
    *
    * @param config node configuration providing externally reachable authority
    * @param info   dataset catalog information
    * @return Flight metadata accepted by DACP clients
    */
  def metadata(config: Config, info: DatasetInfo): Metadata.DataSet =
    // The observation time is taken on every call, so repeated calls produce different metadata.
    Metadata.DataSet.newBuilder
      .setUri(config.uri(info.name))
      .setName(info.name)
      .setDescription(info.description)
      .setObservedAtMs(System.currentTimeMillis())
      .build

  /** Builds the Flight descriptor advertised for a dataset. */
  def flight(meta: Metadata.DataSet, descriptor: FlightDescriptor): FlightInfo =
    // No endpoints are listed, and -1 marks the record and byte counts as unknown. The serialized
    // dataset metadata travels as app metadata.
    new FlightInfo(
      PluginSchemas.bytes,
      descriptor,
      java.util.Collections.emptyList[FlightEndpoint](),
      -1L,
      -1L,
      false,
      IpcOption.DEFAULT,
      meta.toByteArray
    )
}
