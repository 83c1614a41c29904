package xstream.execution

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

/** A pull source of frames: start, data…, end, then None. */
trait FrameSource extends AutoCloseable:
  def next(): Option[OperatorFrame]
  def close(): Unit

/** A thread-safe queue of frames; next() waits for a frame or end(), checking the cancel meanwhile. */
class FrameQueue(c: StreamCancel) extends FrameSource:
  private val frames = LinkedBlockingQueue[Option[OperatorFrame]]()
  def put(f: OperatorFrame): Unit = frames.put(Some(f))
  def end(): Unit = frames.put(None)
  private var ended = false
  override def next(): Option[OperatorFrame] =
    if ended then return None
    var f = frames.poll()
    while f == null do
      c.active()
      f = frames.poll(50, TimeUnit.MILLISECONDS)
    if f.isEmpty then ended = true
    f
  override def close(): Unit = frames.clear()
