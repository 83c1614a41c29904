package xstream.execution

import java.nio.ByteBuffer

/** One frame of an operator stream: a JSON header (`type`, `port`, …) and an optional payload. */
final case class OperatorFrame(header: Array[Byte], data: Array[Byte] = Array.emptyByteArray)

/** Wire form of a frame: a 4-byte big-endian header length, the header, then the payload. */
object OperatorFrames:
  def encode(f: OperatorFrame): Array[Byte] =
    ByteBuffer.allocate(4 + f.header.length + f.data.length).putInt(f.header.length).put(f.header).put(f.data).array

  def decode(bytes: Array[Byte]): OperatorFrame =
    val b = ByteBuffer.wrap(bytes)
    require(bytes.length >= 4, "truncated frame")
    val n = b.getInt
    require(n >= 0 && n <= bytes.length - 4, "truncated frame")
    OperatorFrame(bytes.slice(4, 4 + n), bytes.drop(4 + n))
