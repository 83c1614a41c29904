// Stand-in for the Docker Engine API, which is not on this machine: it answers the image inspect
// call docker-java makes (GET /<version>/images/<name>/json) for the images it is given, with an
// id derived from the image name. Reach it with DOCKER_HOST=tcp://127.0.0.1:<port>.
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8

object DockerStandIn:
  /** The id this stand-in reports for an image name: "sha256:" + SHA-256 of the name. */
  def imageId(name: String): String =
    "sha256:" + java.security.MessageDigest.getInstance("SHA-256").digest(name.getBytes(UTF_8)).map(b => f"${b & 255}%02x").mkString

  def start(images: Map[String, Long], port: Int = 0): HttpServer =
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val Inspect = ".*/images/(.+)/json".r
    server.createContext("/", (e: HttpExchange) =>
      val path = URLDecoder.decode(e.getRequestURI.getRawPath, UTF_8)
      val (status, body) = path match
        case Inspect(name) if images.contains(name) =>
          200 -> s"""{"Id":"${imageId(name)}","RepoTags":["$name"],"Size":${images(name)}}"""
        case Inspect(name) => 404 -> s"""{"message":"No such image: $name"}"""
        case p if p.endsWith("/_ping") => 200 -> "OK"
        case _ => 404 -> """{"message":"not supported by the stand-in"}"""
      val bytes = body.getBytes(UTF_8)
      e.getResponseHeaders.add("Content-Type", if body == "OK" then "text/plain" else "application/json")
      e.sendResponseHeaders(status, bytes.length)
      e.getResponseBody.write(bytes); e.close()
    )
    server.start()
    server

  /** DockerStandIn PORT IMAGE…: serves the named images until stopped. */
  def main(args: Array[String]): Unit =
    val server = start(args.drop(1).map(_ -> 1024L).toMap, args.headOption.map(_.toInt).getOrElse(2375))
    println(s"docker stand-in on tcp://127.0.0.1:${server.getAddress.getPort}")
