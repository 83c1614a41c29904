/*
 * Runs one credential command against the store in DIRECTORY, the second argument. After the
 * command name is checked, each case parses the rest of the arguments with options or arguments,
 * calls the matching Credentials method and prints the result as JSON lines. The store is closed
 * in the finally block even when a command throws. Opening the store creates the directory and the
 * internal token when they are missing, so even the listing commands can write.
 */
package dacp.union

import java.net.URI
import java.nio.file.Path

/**
 * The credential commands of dacp.Admin. `args` holds the command name first. Results are printed
 * as one JSON object per line; secrets and tokens are shown only by the command that makes them.
 * A wrong argument throws IllegalArgumentException.
 */
object CredentialAdmin:
  val commands: Set[String] = Set("create-account", "create-token", "grant-union", "list-credentials",
    "revoke-credential", "rotate-credential", "list-subjects", "set-roles", "presign-get")

  def main(args: Array[String]): Unit =
    // This check runs before the directory is touched, so a mistyped command never creates a
    // store.
    require(args.nonEmpty && commands(args(0)), s"unknown command: ${args.headOption.getOrElse("")}")
    val command = args(0)
    // Rejects a missing directory, as in "create-token --subject a", instead of creating a store
    // at a path named like an option.
    require(args.length >= 2 && !args(1).startsWith("--"), s"$command: DIRECTORY required")
    val directory = Path.of(args(1))
    val rest = args.drop(2).toList
    val credentials = Credentials(directory)
    try command match
      case "create-account" =>
        val o = options(command, rest, Set("--subject", "--role", "--expires-in"))
        val e = credentials.createAccount(subject(command, o), o.get("--role"), expiry(o))
        print(entry(e).put("role", credentials.role(e.subject)).put("access_key", e.accessKey).put("secret", e.secret))
      case "create-token" =>
        val o = options(command, rest, Set("--subject", "--expires-in"))
        val (e, token) = credentials.createToken(subject(command, o), expiry(o))
        print(entry(e).put("token", token))
      case "grant-union" =>
        val o = options(command, rest, Set("--subject", "--union-id", "--fingerprint", "--expires-in"))
        // The throw is in getOrElse's by-name default, so it runs only when the option is absent.
        val union = o.getOrElse("--union-id", throw IllegalArgumentException(s"$command: --union-id required"))
        val fingerprint = o.getOrElse("--fingerprint", throw IllegalArgumentException(s"$command: --fingerprint required"))
        val e = credentials.grantUnion(subject(command, o), union, fingerprint, expiry(o))
        print(entry(e).put("union_id", e.unionId).put("fingerprint", e.fingerprint))
      case "list-credentials" =>
        arguments(command, rest, 0, "")
        val now = Json.now()
        credentials.list.foreach { e =>
          val n = Json.obj().put("credential_id", e.id).put("kind", e.kind).put("subject", e.subject)
            .put("state", e.state(now)).put("expires_at_ms", e.expires)
          // The listing adds the access key and grant fields but never a secret or token, so those
          // stay visible only in the create and rotate output.
          if e.kind == "account" then n.put("access_key", e.accessKey)
          if e.kind == "union" then n.put("union_id", e.unionId).put("fingerprint", e.fingerprint)
          print(n)
        }
      case "revoke-credential" =>
        // arguments has already checked the count, so this one-element pattern cannot fail.
        val List(id) = arguments(command, rest, 1, "CREDENTIAL_ID"): @unchecked
        val e = credentials.revoke(id)
        print(Json.obj().put("credential_id", e.id).put("state", e.state(Json.now())))
      case "rotate-credential" =>
        val List(id) = arguments(command, rest, 1, "CREDENTIAL_ID"): @unchecked
        val (e, value) = credentials.rotate(id)
        val n = entry(e)
        // rotate only accepts account and token credentials, so the else branch always prints a
        // new bearer token.
        if e.kind == "account" then n.put("access_key", e.accessKey).put("secret", value) else n.put("token", value)
        print(n)
      case "list-subjects" =>
        arguments(command, rest, 0, "")
        credentials.subjects.foreach((s, r) => print(Json.obj().put("subject", s).put("role", r)))
      case "set-roles" =>
        val List(s, role) = arguments(command, rest, 2, "SUBJECT reader|runner|none"): @unchecked
        credentials.setRole(s, role)
        print(Json.obj().put("subject", s).put("role", role))
      case "presign-get" =>
        // Takes positional arguments rather than options. SECONDS defaults to 3600.
        require(rest.length == 2 || rest.length == 3, s"$command: expected ACCESS_KEY HTTPS_OBJECT_URL [SECONDS]")
        val url = URI(rest(1))
        require(url.getScheme == "https" && url.getHost != null, s"$command: expected an https URL")
        val seconds = rest.lift(2).map(s => s.toLongOption.getOrElse(throw IllegalArgumentException(s"$command: invalid SECONDS: $s")))
          .getOrElse(3600L)
        // Only usable accounts are found, so revoked and expired keys cannot presign.
        val account = credentials.account(rest(0))
          .getOrElse(throw IllegalArgumentException(s"$command: unknown, revoked or expired access key"))
        println(SigV4.presign(url, account.accessKey, account.secret, seconds))
    finally credentials.close()

  private def print(n: com.fasterxml.jackson.databind.JsonNode): Unit = println(Json.mapper.writeValueAsString(n))

  private def entry(e: Credentials.Entry) =
    Json.obj().put("credential_id", e.id).put("kind", e.kind).put("subject", e.subject).put("expires_at_ms", e.expires)

  /** "--name value" pairs, each name at most once and from `allowed`. */
  private def options(command: String, rest: List[String], allowed: Set[String]): Map[String, String] =
    // For "--subject a --subject b", the second --subject reaches the last case because acc
    // already holds it. For "--subject --role", the second case reports a missing value because
    // the next token starts with "--".
    def loop(l: List[String], acc: Map[String, String]): Map[String, String] = l match
      case Nil => acc
      case k :: v :: tail if allowed(k) && !acc.contains(k) && !v.startsWith("--") => loop(tail, acc.updated(k, v))
      case k :: _ if allowed(k) && !acc.contains(k) => throw IllegalArgumentException(s"$command: $k needs a value")
      case k :: _ => throw IllegalArgumentException(s"$command: unexpected argument: $k")
    loop(rest, Map.empty)

  private def subject(command: String, o: Map[String, String]): String =
    o.getOrElse("--subject", throw IllegalArgumentException(s"$command: --subject required"))

  /** Expiry in ms from --expires-in SECONDS (1..315360000); 0 (never) without it. */
  private def expiry(o: Map[String, String]): Long =
    o.get("--expires-in").map { s =>
      // For "--expires-in 60" the expiry is now + 60000 ms. The upper bound keeps seconds * 1000
      // far below Long overflow. "0", a negative value or text fails.
      val seconds = s.toLongOption.filter(v => v >= 1 && v <= 315360000L)
        .getOrElse(throw IllegalArgumentException(s"--expires-in must be 1..315360000 seconds: $s"))
      Json.now() + seconds * 1000L
    }.getOrElse(0L)

  private def arguments(command: String, rest: List[String], n: Int, usage: String): List[String] =
    // When usage is empty, trim drops the trailing space from "expected DIRECTORY ".
    require(rest.length == n, s"$command: expected DIRECTORY $usage".trim)
    rest
