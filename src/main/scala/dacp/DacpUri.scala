package dacp

import java.net.URI

/** dacp://host:port/dataset/item URIs: parsing, origins and prefix checks. */
object DacpUri:
  /**
   * Parses a dacp URI with a host and port and no user info, query or fragment. With `item` set
   * (the default) the path must be absolute; a bare node URI passes with `item = false`.
   */
  def parse(value: String, item: Boolean = true): URI =
    val u = try URI(value) catch case e: java.net.URISyntaxException => throw IllegalArgumentException("invalid dacp URI")
    require(u.getScheme == "dacp" && u.getHost != null && u.getPort > 0, "invalid dacp URI")
    require(u.getRawUserInfo == null && u.getRawQuery == null && u.getRawFragment == null, "invalid dacp URI")
    require(!item || u.getRawPath.startsWith("/"), "invalid dacp URI")
    u

  /** The scheme and authority, "dacp://host:port", with a lowercase host. */
  def origin(value: String): String =
    val u = parse(value, false)
    s"dacp://${u.getHost.toLowerCase}:${u.getPort}"

  /** A node named by a URI or by host:port, normalised to its origin. */
  def node(value: String): String =
    origin(if value.startsWith("dacp://") then value else "dacp://" + value)

  /** Whether uri lies under prefix: same origin and the prefix path is a whole-segment prefix. */
  def within(uri: String, prefix: String): Boolean =
    val u = parse(uri, false); val p = parse(prefix, false)
    origin(uri) == origin(prefix) && {
      val base = p.getRawPath.stripSuffix("/")
      val path = u.getRawPath
      !path.split("/").exists(s => s == "." || s == "..") && (base.isEmpty || path == base || path.startsWith(base + "/"))
    }
