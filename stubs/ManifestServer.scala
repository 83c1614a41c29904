// Stand-in for a remote operator library: serves a folder of operator manifests
// (<name>/<version>.json) over plain HTTP on 127.0.0.1.
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import java.net.InetSocketAddress
import java.nio.file.{Files, Path}

object ManifestServer:
  def start(dir: Path, port: Int = 0): HttpServer =
    val root = dir.toAbsolutePath.normalize
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", (e: HttpExchange) =>
      val file = root.resolve(e.getRequestURI.getPath.stripPrefix("/")).normalize
      if e.getRequestMethod == "GET" && file.startsWith(root) && Files.isRegularFile(file) then
        val bytes = Files.readAllBytes(file)
        e.getResponseHeaders.add("Content-Type", "application/json")
        e.sendResponseHeaders(200, bytes.length); e.getResponseBody.write(bytes)
      else e.sendResponseHeaders(404, -1)
      e.close()
    )
    server.start()
    server

  /** ManifestServer DIR PORT */
  def main(args: Array[String]): Unit =
    val server = start(Path.of(args(0)), args.lift(1).map(_.toInt).getOrElse(8900))
    println(s"operator library on http://127.0.0.1:${server.getAddress.getPort}")
