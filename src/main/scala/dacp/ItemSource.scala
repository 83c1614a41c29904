/*
 * Opens a frame stream for a task input binding, reading from the local catalog or from a remote
 * node over Arrow Flight. Context URIs, and URIs whose origin is this node's own, go to
 * CatalogItemSource; the latter are first rewritten to a context path. For other URIs a Flight
 * client fetches the item metadata, picks a view and builds a ticket with an optional scan and
 * selection before opening the stream. Views other than records and bytes are handed to
 * ArrowViewWire. Records and bytes are wrapped in a FrameSource that emits a start frame, then
 * data frames, then one end frame.
 */
package dacp

import java.net.URI

import com.google.protobuf.ByteString
import dacp.protocol.Metadata
import org.apache.arrow.flight.FlightDescriptor
import org.apache.arrow.flight.Ticket
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VarBinaryVector
import xstream.connector.dacp.wire.ArrowViewWire
import xstream.data.Data
import xstream.data.DataCatalogRuntime
import xstream.data.ItemReferences
import xstream.data.ItemViews
import xstream.data.PluginSchemas
import xstream.engine.CatalogItemSource
import xstream.engine.InputBinding
import xstream.execution.FrameSource
import xstream.execution.ItemFrameStreams
import xstream.execution.OperatorFrame
import xstream.execution.StreamCancel
import xstream.execution.StreamProtocol

import scala.jdk.CollectionConverters.*

object ItemSource:

  def open(config: Config, allocator: BufferAllocator, binding: InputBinding, c: StreamCancel): FrameSource =
    // A context URI is checked as this node's origin joined with its raw path, so it meets the
    // same prefix rule as a full URI on this node.
    val authorizedUri = if binding.uri.get.startsWith("context:") then
      DacpUri.origin(config.uri("")) + URI.create(binding.uri.get).getRawPath
    else binding.uri.get
    // An empty prefix list admits every input; otherwise the URI must fall within one of the
    // configured prefixes.
    require(
      config.taskInputPrefixes.isEmpty || config.taskInputPrefixes.exists(DacpUri.within(authorizedUri, _)),
      "FORBIDDEN: task input URI prefix denied"
    )
    if binding.uri.exists(_.startsWith("context:")) then
      config.initializeDatasets()
      return CatalogItemSource.open(DataCatalogRuntime.catalog, config.plugins, allocator, binding, c)
    // Items on this node are read from the local catalog instead of over Flight
    val local = binding.uri.exists(u => DacpUri.origin(u) == DacpUri.origin(config.uri("")))
    if local then
      config.initializeDatasets()
      val u = URI.create(binding.uri.get)
      return CatalogItemSource.open(
        DataCatalogRuntime.catalog,
        config.plugins,
        allocator,
        binding.copy(uri = Some(s"context:${u.getRawPath}")),
        c
      )
    require(
      config.taskInputPrefixes.isEmpty || config.taskInputPrefixes.exists(DacpUri.within(binding.uri.get, _)),
      "FORBIDDEN: task input URI prefix denied"
    )
    val uri        = binding.uri.get
    val u          = DacpUri.parse(uri)
    // The first path segment is the dataset and the rest is the item path: /sales/eu/q1 gives
    // dataset "sales" and item "/eu/q1".
    val split      = u.getPath.stripPrefix("/").split("/", 2)
    val client     = c.add(NodeConnection.open(config, allocator, uri))
    val info       = client.getInfo(FlightDescriptor.path("datasets", split(0), s"/${split(1)}"))
    val meta       = Metadata.Item.parseFrom(info.getAppMetadata)
    // The view is chosen from the binding's requested view, the item kind and the views the item
    // offers.
    val view       = ItemViews.selectForRead(binding.view, meta.getKind, meta.getViewsList.asScala)
    val ticket     = Metadata.Ticket.newBuilder().setDataset(split(0)).setItem(s"/${split(1)}").setView(view)
    // A scan is bound to the schema reported by getInfo and is accepted only on the records view.
    binding.scan.foreach { scan =>
      require(view == "records", "sql requires records view")
      scan.bind(info.getSchema)
      ticket.setScan(ScanProtocol.encode(scan))
    }
    binding.selection
      .foreach(n => ticket.setSelectionJson(ByteString.copyFrom(Data.mapper.writeValueAsBytes(n))))
    val stream = c.add(client.getStream(Ticket(ticket.build().toByteArray)))
    if !(Set("records", "bytes")(view)) then
      // The consumer closes the stream and the client when it finishes, whether it returns or
      // throws.
      return ItemFrameStreams.remote(
        meta.getFormat,
        c,
        out =>
          try ArrowViewWire.consume(stream, view, ItemReferences.qualify(out, uri), c.active)
          finally
            stream.close()
            client.close()
      )
    new FrameSource:
      // began and ended order the output: one start frame, then data frames, then one end frame,
      // then None on every later call.
      private var began                          = false
      private var ended                          = false
      // Holds the chunks of the current batch that have not yet been emitted; it is refilled only
      // when it is exhausted.
      private var pending: Iterator[Array[Byte]] = Iterator.empty
      override def next(): Option[OperatorFrame] =
        c.active()
        if !began then
          began = true
          // Only the records view puts an Arrow schema and a dictionary provider in the start
          // frame; the bytes view passes None and null.
          val schema     = if view == "records" then Some(stream.getSchema) else None
          val dictionary = if view == "records" then stream.getDictionaryProvider else null
          return Some(StreamProtocol.start("", view, meta.getFormat, schema, dictionary = dictionary))
        if ended then return None
        if view == "bytes" then
          // Each binary row is emitted as a sequence of 64 KiB chunks
          while !pending.hasNext do
            if !stream.next() then
              ended = true
              return Some(StreamProtocol.frame("end"))
            val root   = stream.getRoot
            val fields = root.getSchema.getFields
            require(fields == PluginSchemas.bytes.getFields, "invalid byte input schema")
            // Each row value is split into 64 KiB pieces, so a 150 KiB value yields chunks of 64,
            // 64 and 22 KiB. A zero-length value yields no chunk.
            pending = (0 until root.getRowCount).iterator.flatMap(i =>
              root
                .getVector(0)
                .asInstanceOf[VarBinaryVector]
                .get(i)
                .grouped(64 * 1024)
            )
          Some(StreamProtocol.frame("data", payload = pending.next()))
        else if stream.next() then
          // In the records view each Flight batch becomes one data frame, encoded together with
          // its dictionaries.
          Some(StreamProtocol.frame("data", payload = StreamProtocol.batch(stream.getRoot, stream.getDictionaryProvider)))
        else
          ended = true
          Some(StreamProtocol.frame("end"))
      override def close(): Unit =
        stream.close()
        client.close()
