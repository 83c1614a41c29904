/*
 * Unit checks that need no running node: scans round-trip through ScanProtocol, decoding refuses
 * deeply nested predicates, and the settings readers accept valid YAML maps and reject invalid
 * ones. yaml parses text with SnakeYAML into plain Java values, which Jackson turns into a tree
 * where a reader expects JsonNode.
 */
package dacp

import com.fasterxml.jackson.databind.JsonNode
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.data.{Data, Literal, Predicate, Scan, ScanFailure}

/** Scan encoding and the settings readers of the first commit. */
class ProtocolRulesTest:
  private def yaml(text: String): Any = org.yaml.snakeyaml.Yaml().load[Object](text)

  @Test def scanRoundTripKeepsTreeProjectionAndLimit(): Unit =
    // A nested and/ge/in tree with literals of two types, plus projection and limit, must decode
    // equal to the original.
    val p = Predicate("and", "", Vector(), Vector(
      Predicate("ge", "score", Vector(Literal("float64", "1.5")), Vector()),
      Predicate("in", "name", Vector(Literal("string", "a"), Literal("string", "b")), Vector())))
    val scan = Scan(Some(p), Some(Vector("id", "name")), Some(10L))
    assertEquals(scan, ScanProtocol.decode(ScanProtocol.encode(scan)))
    // An empty projection is kept as an empty column list, not as "all columns".
    assertEquals(Some(Vector()), ScanProtocol.decode(ScanProtocol.encode(Scan(None, Some(Vector()), None))).columns)
    assertEquals(Scan(None, None, None), ScanProtocol.decode(ScanProtocol.encode(Scan(None, None, None))))

  @Test def deepPredicateIsTooComplex(): Unit =
    // Forty not nodes wrap one is_null leaf; encoding succeeds and decoding throws ScanFailure, so
    // the complexity check runs on decode.
    val deep = (1 to 40).foldLeft(Predicate("is_null", "x", Vector(), Vector()))((c, _) => Predicate("not", "", Vector(), Vector(c)))
    val e = assertThrows(classOf[ScanFailure], () => ScanProtocol.decode(ScanProtocol.encode(Scan(Some(deep), None, None))))
    assertTrue(e.getMessage.contains("predicate is too complex"))

  @Test def settingsReadersAcceptGoodValuesAndRejectOthers(): Unit =
    // With only retention given, the execution timeout defaults to 1800 seconds, and a retention
    // of zero is rejected.
    val union = NodeUnionSettings.read(Data.mapper.valueToTree[JsonNode](yaml("{state_directory: /tmp/u, retention_seconds: 60}")))
    assertEquals((1800L, 60L), (union.executionTimeoutSeconds, union.retentionSeconds))
    assertThrows(classOf[IllegalArgumentException], () =>
      NodeUnionSettings.read(Data.mapper.valueToTree[JsonNode](yaml("{state_directory: /tmp/u, retention_seconds: 0}"))))
    // A bucket-only S3 map is rejected; for web settings an explicit port wins, with none
    // bindPort(8815) yields 9815, and a non-boolean enabled fails.
    assertEquals(Some(9000), S3Settings.read(Some(yaml("{enabled: true, port: 9000}"))).port)
    assertThrows(classOf[IllegalArgumentException], () => S3Settings.read(Some(yaml("{bucket: x}"))))
    assertEquals(12000, NodeWebSettings.read(Some(yaml("{port: 12000}"))).bindPort(8815))
    assertEquals(9815, NodeWebSettings.read(None).bindPort(8815))
    assertThrows(classOf[IllegalArgumentException], () => NodeWebSettings.read(Some(yaml("{enabled: yes please}"))))
