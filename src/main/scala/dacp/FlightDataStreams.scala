/*
 * Connects the batch engine to Arrow Flight. receiver wraps a ServerStreamListener as a
 * BatchReceiver. send and scan pass that wrapper to BatchStreams, so batches read or scanned from
 * a dataset go straight to the Flight client. The check callback is handed through unchanged for
 * BatchStreams to call.
 */
package dacp

import org.apache.arrow.flight.FlightProducer.ServerStreamListener
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption
import xstream.data.{BatchReceiver, BatchStreams, DatasetAccess, Scan}

object FlightDataStreams:
  /**
   * Each method forwards directly to the listener, with no buffering or state of its own.
   */
  def receiver(out: ServerStreamListener): BatchReceiver = new BatchReceiver:
    def start(root: VectorSchemaRoot, dictionaries: DictionaryProvider, option: IpcOption): Unit = out.start(root, dictionaries, option)
    def putNext(): Unit = out.putNext()
    def completed(): Unit = out.completed()

  def send(
    access: DatasetAccess,
    path: String,
    view: String,
    a: BufferAllocator,
    out: ServerStreamListener,
    check: () => Unit
  ): Unit = BatchStreams.read(access, path, view, a, receiver(out), check)

  def scan(
    access: DatasetAccess,
    path: String,
    s: Scan,
    a: BufferAllocator,
    out: ServerStreamListener,
    check: () => Unit
  ): Unit = BatchStreams.scan(access, path, s, a, receiver(out), check)
