package dacp

import com.fasterxml.jackson.databind.JsonNode
import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Path}
import org.apache.arrow.flight.{Action, FlightClient}
import org.apache.arrow.memory.RootAllocator
import scala.jdk.CollectionConverters.*
import xstream.connector.dacp.wire.ClientTransport
import xstream.data.Data

/** A node on free local ports with the example data, its certificates and credential commands. */
final class TestNode(extra: String = "", val port: Int = TestNode.freePort(), val dir: Path = Files.createTempDirectory("dacp-node")) extends AutoCloseable:
  val credentials: Path = dir.resolve("credentials")
  val allocator = RootAllocator()
  Files.writeString(dir.resolve("server.yaml"),
    s"""host: 127.0.0.1
       |port: $port
       |public_host: localhost
       |tls_cert: ${TestNode.certs}/node.pem
       |tls_key: ${TestNode.certs}/node.key
       |tls_ca: ${TestNode.certs}/ca.pem
       |credential_directory: $credentials
       |access_log: {directory: $dir/access}
       |execution_store: {provider: file, settings: {directory: $dir/history}}
       |web: {host: 127.0.0.1, port: 0}
       |s3: {host: 127.0.0.1, port: 0}
       |datasets:
       |  demo: {provider: file, description: {title: Demo, publication: {policy: public}}, settings: {path: ${TestNode.data}/public}}
       |  staff: {provider: file, description: {publication: {policy: private}}, settings: {path: ${TestNode.data}/private}}
       |  archive: {provider: file, description: {publication: {policy: embargoed, public_at: "2020-01-01T00:00:00Z"}}, settings: {path: ${TestNode.data}/embargoed}}
       |""".stripMargin + extra)
  val server: DacpServer = DacpServer.builder().configFile(dir.resolve("server.yaml")).build().start()

  /** Runs a dacp.Admin command on this node's credential directory and returns its JSON lines. */
  def admin(command: String, args: String*): Vector[JsonNode] =
    val out = ByteArrayOutputStream()
    Console.withOut(out)(Admin.main((command +: credentials.toString +: args).toArray))
    out.toString.linesIterator.filter(_.startsWith("{")).map(Data.mapper.readTree).toVector

  /** A bearer token for a new subject with the given role. */
  def token(subject: String, role: String): String =
    admin("create-account", "--subject", subject, "--role", role)
    admin("create-token", "--subject", subject).head.path("token").asText

  /** A TLS client trusting the test CA, with the client certificate unless `certificate` is false. */
  def client(token: Option[String], certificate: Boolean = true): FlightClient =
    ClientTransport.open(allocator, s"dacp://localhost:$port", Some(TestNode.certs.resolve("ca.pem")),
      Option.when(certificate)(TestNode.certs.resolve("client.pem")), Option.when(certificate)(TestNode.certs.resolve("client.key")), token)

  def action(c: FlightClient, kind: String, body: Array[Byte] = Array.emptyByteArray): Array[Byte] =
    c.doAction(Action(kind, body)).next().getBody

  def close(): Unit =
    try server.close() finally allocator.close()

object TestNode:
  val data: Path = Path.of("examples/data").toAbsolutePath
  /** The example operators plus slow@1 (sleeps, then copies), broken@1 (fails) and nap@1 (sleeps a minute in a child of sh, reads nothing). */
  lazy val library: Path =
    val dir = Files.createTempDirectory("dacp-library")
    Files.walk(Path.of("examples/operators")).iterator.asScala.filter(Files.isRegularFile(_)).foreach { p =>
      val target = dir.resolve(Path.of("examples/operators").relativize(p).toString)
      Files.createDirectories(target.getParent); Files.copy(p, target)
    }
    def operator(name: String, command: String*): Unit =
      Files.createDirectories(dir.resolve(name))
      Files.writeString(dir.resolve(s"$name/1.json"), s"""{"name": "$name", "version": "1", "environment": {"image": "example/$name:1"},
        "execution": {"executor": "local-process", "config": {"command": [${command.map('"' + _ + '"').mkString(", ")}]}}}""")
    operator("slow", "sh", "-c", "sleep 5; cat")
    operator("broken", "false")
    operator("nap", "sh", "-c", "sleep 60; true")
    dir
  /** The Docker stand-in (found through the DOCKER_HOST property) and the operator library, once per JVM. */
  lazy val standIns: String =
    val docker = stubs.DockerStandIn.start(Seq("upper", "count", "slow", "broken", "nap").map(n => s"example/$n:1" -> 1024L).toMap)
    System.setProperty("DOCKER_HOST", s"tcp://127.0.0.1:${docker.getAddress.getPort}")
    val manifests = stubs.ManifestServer.start(library)
    s"""remote_operator_library_urls: ["http://127.0.0.1:${manifests.getAddress.getPort}"]
       |operator_cache: ${Files.createTempDirectory("dacp-cache")}
       |""".stripMargin
  lazy val certs: Path =
    val d = Files.createTempDirectory("dacp-certs")
    val p = ProcessBuilder("bash", "examples/make-certs.sh", d.toString).redirectErrorStream(true).start()
    p.getInputStream.readAllBytes()
    require(p.waitFor() == 0, "make-certs.sh failed")
    d
  /** The rows of a records data frame (one Arrow IPC stream with one batch), in a root the caller closes. */
  def batch(bytes: Array[Byte], allocator: org.apache.arrow.memory.BufferAllocator): org.apache.arrow.vector.VectorSchemaRoot =
    val reader = org.apache.arrow.vector.ipc.ArrowStreamReader(java.io.ByteArrayInputStream(bytes), allocator)
    try
      reader.loadNextBatch()
      val root = reader.getVectorSchemaRoot
      val copy = org.apache.arrow.vector.VectorSchemaRoot.create(root.getSchema, allocator)
      copy.allocateNew()
      (0 until root.getFieldVectors.size).foreach(i => (0 until root.getRowCount).foreach(r => copy.getVector(i).copyFromSafe(r, r, root.getVector(i))))
      copy.setRowCount(root.getRowCount)
      copy
    finally reader.close()
  /** Reads until done holds or five seconds pass, and returns the last read. */
  def eventually[T](read: => T)(done: T => Boolean): T =
    val end = System.currentTimeMillis + 5000
    var value = read
    while !done(value) && System.currentTimeMillis < end do { Thread.sleep(50); value = read }
    value
  def freePort(): Int =
    val s = java.net.ServerSocket(0)
    try s.getLocalPort finally s.close()
