/*
 * Checks a plugin-provided lines view on the demo readme: getInfo advertises it, streams honour a
 * JSON selection of line numbers, and the same selection works as a job step input and in schema
 * inference. One node and one runner-token client serve all tests and are closed in stop, and
 * readme holds the file's lines for building expected values.
 */
package dacp

import com.google.protobuf.ByteString
import dacp.protocol.Metadata
import org.apache.arrow.flight.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import scala.jdk.CollectionConverters.*
import xstream.data.Data
import xstream.execution.StreamProtocol

/** A plugin view (the "lines" stand-in) with selections: describe, read, job input, inference (J4). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginViewTest:
  private val node = TestNode()
  private val client = node.client(Some(node.token("rita", "runner")))
  private val readme = java.nio.file.Files.readAllLines(TestNode.data.resolve("public/readme.txt")).asScala.toVector

  @AfterAll def stop(): Unit = { client.close(); node.close() }

  /**
   * Streams the readme through the lines view with the given selection JSON and returns (line
   * number, text) pairs; column 0 is cast to Long, and the stream is closed even on failure.
   */
  private def lines(selection: String): Vector[(Long, String)] =
    val ticket = Metadata.Ticket.newBuilder().setDataset("demo").setItem("/readme.txt").setView("lines")
      .setSelectionJson(ByteString.copyFromUtf8(selection)).build()
    val stream = client.getStream(Ticket(ticket.toByteArray))
    try
      val out = Vector.newBuilder[(Long, String)]
      while stream.next() do
        val r = stream.getRoot
        (0 until r.getRowCount).foreach(i => out += ((r.getVector(0).getObject(i).asInstanceOf[Long], r.getVector(1).getObject(i).toString)))
      out.result()
    finally stream.close()

  @Test def describesAndReadsTheSelectedLines(): Unit =
    val info = client.getInfo(FlightDescriptor.path("datasets", "demo", "/readme.txt"))
    // The lines view is listed before bytes, and getInfo reports the two-column lines schema for
    // the item.
    assertEquals(Vector("lines", "bytes"), Metadata.Item.parseFrom(info.getAppMetadata).getViewsList.asScala.toVector)
    assertEquals(Vector("line", "text"), info.getSchemaOptional.get.getFields.asScala.map(_.getName).toVector)
    // Line numbers start at 1 and to is inclusive: from 1 to 1 yields exactly the first line, an
    // empty selection yields every line, and from 0 is refused as an invalid argument.
    assertEquals(Vector((1L, readme.head)), lines("""{"from": 1, "to": 1}"""))
    assertEquals(readme.size, lines("{}").size)
    val bad = assertThrows(classOf[FlightRuntimeException], () => lines("""{"from": 0}"""))
    assertEquals(FlightStatusCode.INVALID_ARGUMENT, bad.status.code)

  @Test def jobInputAndInferenceUseTheSelection(): Unit =
    // A single item_source step reads the readme through the lines view with a from 1 to 1
    // selection and exposes its result as the job output first.
    val yaml = "steps:\n- {id: read, operator: item_source@1, params: {uri: /demo/readme.txt, view: lines, selection: {from: 1, to: 1}}}\noutputs: {first: 'read:result'}\n"
    val ex = client.doExchange(FlightDescriptor.command(Metadata.OperatorRequest.newBuilder.setJobYaml(yaml).build.toByteArray))
    val root = org.apache.arrow.vector.VectorSchemaRoot.create(xstream.data.PluginSchemas.bytes, node.allocator)
    val frames = try
      // An empty root with the bytes plugin schema starts the writer, and completed marks the
      // input as finished; frames are then read until the server ends the exchange.
      ex.getWriter.start(root); ex.getWriter.completed()
      val out = Vector.newBuilder[xstream.execution.OperatorFrame]
      while ex.getReader.next() do out += StreamProtocol.receive(ex.getReader.getRoot)
      out.result()
    finally { root.close(); ex.close() }
    // Only data frames carry Arrow IPC bytes; the first is decoded into a one-row batch that must
    // hold the first readme line.
    val data = frames.filter(StreamProtocol.header(_).path("type").asText == "data")
    val batch = TestNode.batch(data.head.data, node.allocator)
    try assertEquals((1, readme.head), (batch.getRowCount, batch.getVector(1).getObject(0).toString)) finally batch.close()
    // dacp.infer describes the step's outputs without a stream; with from 2 the result port is
    // still known, uses the lines view and has line as its first field.
    val inferred = Data.mapper.readTree(node.action(client, "dacp.infer", Data.mapper.writeValueAsBytes(Data.mapper.readTree(
      """{"operator": "item_source@1", "inputs": {}, "params": {"uri": "/demo/readme.txt", "view": "lines", "selection": {"from": 2}}}"""))))
    val result = inferred.path("outputs").path("result")
    assertEquals(("lines", "known"), (result.path("views").get(0).asText, result.path("state").asText))
    assertEquals("line", result.path("schema").path("fields").get(0).path("name").asText)
