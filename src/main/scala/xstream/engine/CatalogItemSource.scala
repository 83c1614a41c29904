/*
 * Opens one catalog item as a frame queue that a background thread fills. The binding's URI path
 * must have the form /DATASET/ITEM. The dataset lease and its wrapped access are registered with
 * the cancel handle. The thread streams the item in the chosen view, puts an "end" frame and ends
 * the queue. It always closes access and lease, even on failure.
 */
package xstream.engine

import org.apache.arrow.memory.BufferAllocator
import xstream.data.*
import xstream.execution.*

/** Reads an item of the local catalog, named by a context:/DATASET/ITEM URI, as frames. */
object CatalogItemSource:
  def open(catalog: DataCatalog, plugins: PluginEnvironment, allocator: BufferAllocator, binding: InputBinding, c: StreamCancel): FrameSource =
    val path = java.net.URI.create(binding.uri.get).getRawPath
    // The split limit of 2 keeps later slashes in the item: "/ds/a/b" gives "ds" and "a/b", so
    // item is "/a/b".
    val parts = path.stripPrefix("/").split("/", 2)
    require(parts.length == 2 && parts(1).nonEmpty, "input must be an item")
    val item = "/" + parts(1)
    val check = () => c.active()
    val lease = try catalog.open(parts(0), check) catch case _: java.io.FileNotFoundException => throw DatasetNotFound()
    val access = c.add(ItemByteViews.wrap(lease.open(check), i => plugins.views(i), 1 << 16))
    c.add(lease)
    val described = access.describe(item)
    val view = ItemViews.selectForRead(binding.view, described, plugins)
    binding.scan.foreach(_ => require(view == "records", "sql requires records view"))
    // Only the built-in records and bytes views skip the plugin lookup; any other name must match
    // a DataViewSupport id or fail here, before the thread starts.
    val codec = if Set("records", "bytes")(view) then None else Some(DataViewSupports.named(plugins, view))
    val queue = FrameQueue(c)
    StreamProtocol.thread(c):
      try
        ItemFrameStreams.consume(access, item, view, described.format, binding.scan, StreamContext(allocator, check),
          codec, binding.selection, binding.uri)(queue.put)
        queue.put(StreamProtocol.frame("end"))
        queue.end()
      finally
        access.close(); lease.close()
    queue
