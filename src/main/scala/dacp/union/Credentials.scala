package dacp.union

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardCopyOption, StandardOpenOption}
import java.nio.file.attribute.{BasicFileAttributes, PosixFilePermissions}
import java.security.{MessageDigest, SecureRandom}
import java.util.{Base64, HexFormat}
import scala.jdk.CollectionConverters.*

/**
 * The node's credential store: a directory of JSON files, created on first use.
 *
 *  - `credentials.json`: every credential. Kinds: `account` (S3 access key and plain secret, which
 *    SigV4 needs), `token` (bearer token, stored as its SHA-256), `union` (a Union grant for a
 *    certificate fingerprint) and `internal` (the node's own token, generated once per directory).
 *  - `subjects.json`: the role of each subject (`reader`, `runner` or `none`).
 *
 * Expiry is in ms since the epoch, 0 = never. Every change is written at once (atomic replace,
 * under a file lock so the admin command and a running node can share the directory), and every
 * lookup re-reads the files when they changed, so a revocation takes effect on the next check.
 */
final class Credentials(directory: Path) extends AutoCloseable:
  import Credentials.*

  private val file = directory.resolve("credentials.json")
  private val subjectsFile = directory.resolve("subjects.json")
  private var entries = Vector.empty[Entry]
  private var roles = Map.empty[String, String]
  private var stamp: Vector[Any] = Vector.empty

  if !Files.isDirectory(directory) then
    Files.createDirectories(directory)
    if directory.getFileSystem.supportedFileAttributeViews.contains("posix") then
      Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------"))
  synchronized {
    load()
    if !entries.exists(_.kind == "internal") then
      modify {
        if !entries.exists(_.kind == "internal") then
          entries :+= Entry(newId("internal"), "internal", "internal", Json.now(), 0, false, token = random(32))
      }
  }

  /** The node's own bearer token (a `peer` principal when presented). */
  def internalToken: String = synchronized { load(); internal.token }

  def isInternal(credentialId: String): Boolean = synchronized { load(); internal.id == credentialId }

  /** The credential exists, is not revoked and has not expired. */
  def valid(credentialId: String): Boolean = synchronized { load(); entries.exists(e => e.id == credentialId && e.usable) }

  /** A usable Union grant of `unionId` to the certificate `identity` (the longest-lived one). */
  def union(unionId: String, identity: String): Option[Entry] = synchronized {
    load()
    entries.filter(e => e.kind == "union" && e.unionId == unionId && e.fingerprint == identity && e.usable)
      .maxByOption(e => if e.expires == 0 then Long.MaxValue else e.expires)
  }

  /** The first usable Union grant of a certificate identity, whatever the union. */
  def grant(identity: String): Option[Entry] = synchronized {
    load(); entries.find(e => e.kind == "union" && e.fingerprint == identity && e.usable)
  }

  /** The usable internal or `token` credential that a bearer token belongs to. */
  def bearer(token: String): Option[Entry] = synchronized {
    load()
    val presented = token.getBytes(UTF_8)
    val digest = hash(token)
    entries.find { e =>
      e.usable && (e.kind == "internal" && MessageDigest.isEqual(e.token.getBytes(UTF_8), presented) ||
        e.kind == "token" && MessageDigest.isEqual(e.tokenHash.getBytes(UTF_8), digest.getBytes(UTF_8)))
    }
  }

  /** The usable account with this S3 access key (it carries the plain secret for SigV4). */
  def account(accessKey: String): Option[Entry] = synchronized {
    load(); entries.find(e => e.kind == "account" && e.accessKey == accessKey && e.usable)
  }

  /** The subject's role; `none` when the subject has none. */
  def role(subject: String): String = synchronized { load(); roles.getOrElse(subject, "none") }

  /** Permissions of the subject's role. */
  def permissions(subject: String): Set[String] = Credentials.permissions(role(subject))

  def list: Vector[Entry] = synchronized { load(); entries }

  def subjects: Vector[(String, String)] = synchronized { load(); roles.toVector.sorted }

  /** A new S3 account; the subject gets `role` (default reader unless it already has one). */
  def createAccount(subject: String, role: Option[String], expires: Long): Entry = synchronized {
    Credentials.subject(subject); role.foreach(checkRole); checkExpiry(expires)
    var created: Entry = null
    modify {
      var key = accessKeyValue()
      while entries.exists(_.accessKey == key) do key = accessKeyValue()
      created = Entry(newId("account"), "account", subject, Json.now(), expires, false, accessKey = key, secret = random(30))
      entries :+= created
      roles = roles.updated(subject, role.getOrElse(roles.getOrElse(subject, "reader")))
    }
    created
  }

  /** A new bearer token for the subject; returns the entry and the plain token (shown once). */
  def createToken(subject: String, expires: Long): (Entry, String) = synchronized {
    Credentials.subject(subject); checkExpiry(expires)
    val token = random(32)
    var created: Entry = null
    modify {
      created = Entry(newId("token"), "token", subject, Json.now(), expires, false, tokenHash = hash(token))
      entries :+= created
      if !roles.contains(subject) then roles = roles.updated(subject, "reader")
    }
    (created, token)
  }

  /** Grants Union `unionId` to the certificate with this identity ("sha256:<hex>"). */
  def grantUnion(subject: String, unionId: String, fingerprint: String, expires: Long): Entry = synchronized {
    Credentials.subject(subject); Json.id(unionId); Json.identity(fingerprint); checkExpiry(expires)
    var created: Entry = null
    modify {
      created = Entry(newId("union"), "union", subject, Json.now(), expires, false, unionId = unionId, fingerprint = fingerprint)
      entries :+= created
    }
    created
  }

  def revoke(credentialId: String): Entry = synchronized {
    var result: Entry = null
    modify {
      val e = find(credentialId)
      require(e.kind != "internal", "the internal credential cannot be revoked")
      result = e.copy(revoked = true)
      entries = entries.map(x => if x.id == e.id then result else x)
    }
    result
  }

  /** A new secret (account) or token (token credential); the old one stops working at once. */
  def rotate(credentialId: String): (Entry, String) = synchronized {
    var result: (Entry, String) = null
    modify {
      val e = find(credentialId)
      require(e.kind == "account" || e.kind == "token", s"a ${e.kind} credential cannot be rotated")
      require(e.usable, s"credential is ${e.state(Json.now())}")
      val value = random(if e.kind == "account" then 30 else 32)
      val next = if e.kind == "account" then e.copy(secret = value) else e.copy(tokenHash = hash(value))
      entries = entries.map(x => if x.id == e.id then next else x)
      result = (next, value)
    }
    result
  }

  def setRole(subject: String, role: String): Unit = synchronized {
    Credentials.subject(subject); checkRole(role)
    modify { roles = roles.updated(subject, role) }
  }

  /** Nothing stays open between calls; kept for the owner's close. */
  def close(): Unit = ()

  private def internal: Entry =
    entries.find(_.kind == "internal").getOrElse(throw IllegalStateException("internal credential missing"))

  private def find(id: String): Entry =
    entries.find(_.id == id).getOrElse(throw IllegalArgumentException(s"unknown credential: $id"))

  private def fileStamp(p: Path): Any =
    try
      val a = Files.readAttributes(p, classOf[BasicFileAttributes])
      (a.lastModifiedTime, a.size, a.fileKey)
    catch case _: java.nio.file.NoSuchFileException => null

  /** Re-reads both files when either changed since the last read. */
  private def load(force: Boolean = false): Unit =
    val now = Vector(fileStamp(file), fileStamp(subjectsFile))
    if force || now != stamp then
      entries =
        if Files.exists(file) then Json.read(file).path("credentials").elements.asScala.map(Entry.read).toVector
        else Vector.empty
      roles =
        if Files.exists(subjectsFile) then
          Json.read(subjectsFile).path("subjects").properties.asScala.map(p => p.getKey -> p.getValue.asText).toMap
        else Map.empty
      stamp = now

  /** Read, change and write under a lock shared by every process and instance using the directory. */
  private def modify(change: => Unit): Unit = Credentials.synchronized {
    val channel = FileChannel.open(directory.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    try
      val lock = channel.lock()
      try
        load(force = true)
        change
        val c = Json.obj(); val list = c.putArray("credentials"); entries.foreach(e => list.add(e.json))
        val s = Json.obj(); val map = s.putObject("subjects"); roles.toVector.sorted.foreach((k, v) => map.put(k, v))
        write(file, c); write(subjectsFile, s)
        stamp = Vector(fileStamp(file), fileStamp(subjectsFile))
      finally lock.release()
    finally channel.close()
  }

  /** Temporary files are created owner-only, so the secrets never become readable by others. */
  private def write(target: Path, n: JsonNode): Unit =
    val tmp = Files.createTempFile(directory, ".credentials", ".tmp")
    try
      Files.write(tmp, Json.mapper.writerWithDefaultPrettyPrinter.writeValueAsBytes(n))
      Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    finally Files.deleteIfExists(tmp)

object Credentials:
  val Roles: Set[String] = Set("reader", "runner", "none")

  /** One credential. Only the fields of its kind are set; the others are empty. */
  final case class Entry(
      id: String,
      kind: String,
      subject: String,
      created: Long,
      expires: Long,
      revoked: Boolean,
      accessKey: String = "",
      secret: String = "",
      tokenHash: String = "",
      token: String = "",
      unionId: String = "",
      fingerprint: String = ""
  ):
    def state(now: Long): String =
      if revoked then "revoked" else if expires != 0 && now >= expires then "expired" else "active"
    def usable: Boolean = state(Json.now()) == "active"

    def json: ObjectNode =
      val n = Json.obj().put("credential_id", id).put("kind", kind).put("subject", subject)
        .put("created_at_ms", created).put("expires_at_ms", expires).put("revoked", revoked)
      kind match
        case "account"  => n.put("access_key", accessKey).put("secret", secret)
        case "token"    => n.put("token_sha256", tokenHash)
        case "internal" => n.put("token", token)
        case _          => n.put("union_id", unionId).put("fingerprint", fingerprint)

  object Entry:
    def read(n: JsonNode): Entry =
      def s(k: String) = n.path(k).asText("")
      Entry(Json.text(n, "credential_id"), Json.text(n, "kind"), Json.text(n, "subject"), n.path("created_at_ms").asLong,
        n.path("expires_at_ms").asLong, n.path("revoked").asBoolean, s("access_key"), s("secret"), s("token_sha256"),
        s("token"), s("union_id"), s("fingerprint"))

  /** Lowercase hex SHA-256 of the UTF-8 bytes. */
  def hash(s: String): String =
    HexFormat.of.formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)))

  def permissions(role: String): Set[String] = role match
    case "reader" => Set("catalog:read", "item:read")
    case "runner" => Set("catalog:read", "item:read", "job:execute")
    case _        => Set.empty

  /** Subjects: 1..128 of letters, digits, "_", ".", "@", ":", "-", starting with a letter or digit. */
  def subject(s: String): String =
    require(s != null && s.matches("[A-Za-z0-9][A-Za-z0-9_.@:-]{0,127}"), s"invalid subject: $s")
    s

  private def checkRole(role: String): Unit =
    require(Roles(role), s"invalid role: $role (expected reader, runner or none)")

  private def checkExpiry(expires: Long): Unit = require(expires >= 0, "expiry must be 0 (never) or a time in ms")

  private val rng = SecureRandom()

  private def bytes(n: Int): Array[Byte] = { val b = new Array[Byte](n); rng.nextBytes(b); b }

  private def random(n: Int): String = Base64.getUrlEncoder.withoutPadding.encodeToString(bytes(n))

  private def newId(kind: String): String = s"$kind-${HexFormat.of.formatHex(bytes(12))}"

  private def accessKeyValue(): String =
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    "AK" + bytes(18).map(b => alphabet((b & 0xff) % 32)).mkString
