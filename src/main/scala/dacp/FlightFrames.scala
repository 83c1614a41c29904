/*
 * Sends one OperatorFrame to a Flight client as a single binary row once the client is ready.
 */
package dacp

import org.apache.arrow.flight.FlightProducer.ServerStreamListener
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import xstream.execution.{OperatorFrame, OperatorFrames, StreamCancel}

object FlightFrames:
  def send(listener: ServerStreamListener, root: VectorSchemaRoot, f: OperatorFrame, cancel: StreamCancel): Unit =
    // wait until the client can take more data, checking for cancellation meanwhile
    while !listener.isReady do
      cancel.active()
      Thread.sleep(10)
    cancel.active()
    // The root is reused for every frame, so it is cleared and reallocated before the encoded
    // frame is written to row 0 of column 0.
    root.clear()
    root.allocateNew()
    root.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, OperatorFrames.encode(f))
    root.setRowCount(1)
    listener.putNext()
