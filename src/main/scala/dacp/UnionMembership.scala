/*
 * Reads a node's union settings from JSON and builds the approval record returned to a scheduler
 * that joins a union. Settings hold a state directory and three positive timeouts. UnionMembership
 * looks up the credential for an id and identity pair, fails with UNAUTHORIZED when there is none,
 * and otherwise reports the approved state, the node's task capacity and the credential's expiry.
 */
package dacp

import java.nio.file.Path

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Json.obj
import dacp.union._
import org.apache.arrow.flight.FlightStatusCode

case class NodeUnionSettings(
    state: Path,
    executionTimeoutSeconds: Long = 1800,
    retentionSeconds: Long = 300,
    preparationTimeoutSeconds: Long = 1800,
) {
  require(executionTimeoutSeconds > 0 && retentionSeconds > 0 && preparationTimeoutSeconds > 0)
}

object NodeUnionSettings {
  /**
   * state_directory is required; any timeout that is given must be between 1 and 86400, and a
   * missing one takes the case class default.
   */
  def read(n: JsonNode) = {
    Json.fields(
      n,
      Set("state_directory"),
      Set("execution_timeout_seconds", "retention_seconds", "preparation_timeout_seconds")
    )
    NodeUnionSettings(
      Path.of(Json.text(n, "state_directory")),
      if (n.has("execution_timeout_seconds"))
        Json.number(n, "execution_timeout_seconds", 1, 86400)
      else 1800,
      if (n.has("retention_seconds")) Json.number(n, "retention_seconds", 1, 86400) else 300,
      if (n.has("preparation_timeout_seconds"))
        Json.number(n, "preparation_timeout_seconds", 1, 86400)
      else 1800,
    )
  }
}

/**
 * capacity is reported to every member as max_concurrent_tasks.
 */
final class UnionMembership(credentials: Credentials, capacity: Int) {

  def member(id: String, identity: String): JsonNode = {
    val c = credentials
      .union(Json.id(id), Json.identity(identity))
      .getOrElse(
        throw new UnionFailure(
          FlightStatusCode.UNAUTHORIZED,
          "Union service credential revoked, expired or not configured"
        )
      )
    // An expiry of zero means the credential never expires
    obj()
      .put("union_id", id)
      .put("scheduler_identity", identity)
      .put("state", "approved")
      .put("max_concurrent_tasks", capacity)
      .put("expires_at_ms", if (c.expires == 0) Long.MaxValue else c.expires)
  }

}
