/*
 * Runs the Admin command-line entry point against a temporary credential directory and checks the
 * results two ways: through the JSON it prints and through SigV4 authentication against that
 * directory. Console output is captured, so JSON-printing commands are parsed line by line, while
 * help text and presign-get output are read as plain strings. This class has no TestInstance
 * annotation, so JUnit builds a new instance for each test, and each test gets its own empty
 * directory.
 */
package dacp

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import dacp.union.{Credentials, SigV4}
import xstream.data.Data

/** dacp.Admin credential commands on a new credential directory (J13), and SigV4 checks. */
class AdminCommandsTest:
  private val dir = Files.createTempDirectory("dacp-credentials")

  /**
   * Keeps only lines that begin with a brace, so other printed text is skipped; each kept line
   * must be one complete JSON document, and commands that print a single object yield a
   * one-element vector.
   */
  private def admin(args: String*): Vector[com.fasterxml.jackson.databind.JsonNode] =
    val out = ByteArrayOutputStream()
    Console.withOut(out)(Admin.main(args.toArray))
    out.toString.linesIterator.filter(_.startsWith("{")).map(Data.mapper.readTree).toVector
  private def printed(args: String*): String =
    val out = ByteArrayOutputStream()
    Console.withOut(out)(Admin.main(args.toArray))
    out.toString.trim

  /**
   * Presigns a GET valid for 60 seconds, then verifies it as a request whose host header is the
   * URL's authority, here localhost:10815. A new Credentials over the directory is built on every
   * call, so each check sees the directory as the earlier commands left it.
   */
  private def signedGet(url: String, key: String, secret: String) =
    SigV4.authenticate("GET", SigV4.presign(URI(url), key, secret, 60), Map("host" -> Vector(URI(url).getAuthority)), Credentials(dir))

  @Test def accountsRolesRevocationAndRotation(): Unit =
    val account = admin("create-account", dir.toString, "--subject", "bob", "--role", "reader").head
    val (id, key, secret) = (account.path("credential_id").asText, account.path("access_key").asText, account.path("secret").asText)
    assertTrue(admin("list-credentials", dir.toString).exists(c => c.path("credential_id").asText == id && c.path("state").asText == "active"))
    admin("set-roles", dir.toString, "bob", "runner")
    assertEquals("runner", admin("list-subjects", dir.toString).find(_.path("subject").asText == "bob").get.path("role").asText)
    val url = "https://localhost:10815/demo/readme.txt"
    assertEquals("bob", signedGet(url, key, secret).subject)
    // After rotation the old secret must fail with SecurityException, while the same access key
    // paired with the new secret still authenticates as the same subject.
    val rotated = admin("rotate-credential", dir.toString, id).head.path("secret").asText
    assertNotEquals(secret, rotated)
    assertThrows(classOf[SecurityException], () => signedGet(url, key, secret))
    assertEquals("bob", signedGet(url, key, rotated).subject)
    // This token exists only so it can be revoked; the revocation is confirmed through its state
    // in list-credentials, not through a failed signature.
    val token = admin("create-token", dir.toString, "--subject", "bob").head
    admin("revoke-credential", dir.toString, token.path("credential_id").asText)
    assertEquals("revoked", admin("list-credentials", dir.toString).find(_.path("credential_id").asText == token.path("credential_id").asText).get.path("state").asText)

  @Test def presignedUrlAuthenticates(): Unit =
    val account = admin("create-account", dir.toString, "--subject", "carol").head
    val key = account.path("access_key").asText
    // presign-get prints just the URL, so the whole trimmed output is parsed as a URI and
    // authenticated with a host header matching the URL's authority.
    val url = URI(printed("presign-get", dir.toString, key, "https://localhost:10815/demo/readme.txt", "60"))
    assertEquals("carol", SigV4.authenticate("GET", url, Map("host" -> Vector("localhost:10815")), Credentials(dir)).subject)

  @Test def usageAndArgumentErrors(): Unit =
    assertTrue(printed("--help").contains("create-account DIRECTORY --subject NAME"))
    assertTrue(printed().contains("presign-get DIRECTORY"))
    // An unknown command is refused with a message that lists the valid commands, list-history
    // among them; a command missing a required flag names that flag.
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => Admin.main(Array("explode", dir.toString))).getMessage.contains("list-history"))
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => Admin.main(Array("create-token", dir.toString))).getMessage.contains("--subject"))
