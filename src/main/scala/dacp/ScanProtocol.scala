/*
 * Converts scans between the in-memory Scan model and the protobuf Metadata.Scan message. encode
 * maps predicate trees recursively and sets only the fields that are present. decode reverses this
 * inside ScanFailure.validate and limits the size of incoming predicate trees.
 */
package dacp

import dacp.protocol.Metadata
import xstream.data._

import scala.jdk.CollectionConverters._

object ScanProtocol {
  def encode(scan: Scan): Metadata.Scan = {
    def encodePredicate(p: Predicate): Metadata.Predicate = {
      val b = Metadata.Predicate.newBuilder.setOp(p.op).setColumn(p.column)
      p.values.foreach(v =>
        b.addValues(Metadata.Literal.newBuilder.setType(v.kind).setValue(v.value))
      )
      p.children.foreach(c => b.addChildren(encodePredicate(c)))
      b.build
    }
    val b = Metadata.Scan.newBuilder
    // Fields that are None stay unset, so hasPredicate, hasProjection and hasLimit return false
    // after a round trip.
    scan.predicate.foreach(p => b.setPredicate(encodePredicate(p)))
    scan.columns.foreach(c =>
      b.setProjection(Metadata.Scan.Projection.newBuilder.addAllColumns(c.asJava))
    )
    scan.limit.foreach(b.setLimit)
    b.build
  }

  def decode(s: Metadata.Scan): Scan = ScanFailure.validate {
    // The counter is shared across the whole tree, so the limit of 1024 applies to all nodes
    // together and not to each branch; the root has depth 0, so at most 33 levels pass.
    var nodes = 0
    def predicate(p: Metadata.Predicate, depth: Int): Predicate = {
      nodes += 1
      require(depth <= 32 && nodes <= 1024, "predicate is too complex")
      Predicate(
        p.getOp,
        p.getColumn,
        p.getValuesList.asScala.map(l => Literal(l.getType, l.getValue)).toVector,
        p.getChildrenList.asScala.map(c => predicate(c, depth + 1)).toVector,
      )
    }
    Scan(
      if (s.hasPredicate) Some(predicate(s.getPredicate, 0)) else None,
      if (s.hasProjection) Some(s.getProjection.getColumnsList.asScala.toVector) else None,
      if (s.hasLimit) Some(s.getLimit) else None,
    )
  }
}
