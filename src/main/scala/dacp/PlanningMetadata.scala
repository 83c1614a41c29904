/*
 * Builds a JSON object with one planning profile for each "name@version" operator reference. The
 * item source reference gets a fixed host profile. Every other reference is looked up as a cached
 * manifest, trying each configured remote library URL in turn. A found manifest adds its executor,
 * a resolved image and, unless fusion is "isolated", a hashed fusion key. A reference with no
 * usable manifest keeps an empty entry.
 */
package dacp

import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Credentials
import dacp.union.Json
import dacp.union.Json.obj
import xstream.engine.Jobs.ItemSource
import xstream.operator.inference.{OperatorInference, OperatorLibrary}

import scala.util.Try

object PlanningMetadata {
  /**
   * check runs once before each reference is handled, so an exception it throws stops the build
   * partway through.
   */
  def profiles(config: Config, references: Vector[String], check: () => Unit = () => ()): JsonNode = {
    require(
      references.size <= 256 && references.distinct.size == references.size,
      "too many or duplicate planning operators"
    )
    val out = obj()
    for (reference <- references) {
      check()
      // The limit of -1 keeps empty trailing parts, so "op@" yields two parts, and the empty one
      // then fails the pattern.
      val p = reference.split("@", -1)
      require(
        p.length == 2 && p.forall(_.matches("""[A-Za-z0-9_-][A-Za-z0-9_.-]*""")),
        "invalid planning operator"
      )
      val entry = out.putObject(reference)
      if (reference == ItemSource) entry.put("runtime", "host").put("executor", "")
      else {
        // Cached manifests live under a directory keyed by the SHA-256 of the library URL
        val cached = config.remoteOperatorLibraryUrls.iterator
          .map { base =>
            val hash = java.security.MessageDigest
              .getInstance("SHA-256")
              .digest(base.getBytes(StandardCharsets.UTF_8))
              .map(b => f"${b & 255}%02x")
              .mkString
            config.operatorCache.resolve("manifests").resolve(hash).resolve(p(0)).resolve(s"${p(1)}.json")
          }
          .find(Files.isRegularFile(_))
        // A manifest larger than MaxManifest is treated like a missing one and leaves the entry
        // empty.
        val metadata = cached.filter(Files.size(_) <= OperatorLibrary.MaxManifest).map(Json.read)
        metadata.foreach { m =>
          require(
            m.path("name").asText == p(0) && m.path("version").asText == p(1),
            "planning operator identity mismatch"
          )
          val executor = m.path("execution").path("executor").asText
          val declaredImage = m
            .path("environment")
            .path("image")
            .asText(m.path("runtime").path("image").asText)
          val image =
            // A digest is kept as it is; otherwise Docker is asked for the image ID, and if that
            // lookup fails the declared name is used.
            if (declaredImage.matches("sha256:[a-f0-9]{64}")) declaredImage
            else
              Try(
                OperatorInference.withDocker(_.inspectImageCmd(declaredImage).exec().getId())
              ).getOrElse(declaredImage)
          entry.put("executor", executor).put("runtime", image).put("metadata", "installed")
          // The key is built only from a digest image, so two operators share a fusion key only
          // when their image, executor, fingerprint and execution config all match.
          if (config.operatorFusion != "isolated" && image.matches("sha256:[a-f0-9]{64}")) {
            val environment = m.path("execution").path("config")
            val key =
              s"$image:$executor:${m.path("environment").path("fingerprint").asText}:${environment.toString}"
            entry.put("fusion_key", Credentials.hash(key))
          }
        }
      }
    }
    out
  }
}
