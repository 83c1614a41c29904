/*
 * Translates request names and metadata path segments into operation names, using a fixed fallback
 * label when nothing matches.
 */
package dacp

object AccessOperations {
  def action(name: String): String =
    // The map is rebuilt on every call, and names missing from it yield request.unsupported; the
    // union job and execution variants share job.status and job.cancel.
    Map(
      "dacp.capabilities" -> "service.capabilities",
      "dacp.catalog" -> "catalog.describe",
      "dacp.infer" -> "step.infer",
      "dacp.infer_job" -> "job.infer",
      "dacp.union.membership" -> "union.membership.get",
      "dacp.union.node_status" -> "node.status",
      "dacp.union.planning_profile" -> "job.planning.profile",
      "dacp.nodes" -> "node.list",
      "dacp.union.submit" -> "job.submit",
      "dacp.union.job_status" -> "job.status",
      "dacp.union.cancel_job" -> "job.cancel",
      "dacp.union.prepare" -> "job.prepare",
      "dacp.union.start" -> "job.start",
      "dacp.union.execution_status" -> "job.status",
      "dacp.union.cancel_execution" -> "job.cancel",
      "dacp.union.complete_execution" -> "job.commit",
      "dacp.union.release_checkpoints" -> "job.checkpoints.release"
    ).getOrElse(name, "request.unsupported")

  def metadata(path: Seq[String]): String =
    // Decides by segment count and third segment: two segments list, four with list or count third
    // list or count, and any other shape, such as three segments, describes.
    if (path.size == 2) "item.list"
    else if (path.size == 4 && path(2) == "list") "item.list"
    else if (path.size == 4 && path(2) == "count") "item.count"
    else "item.describe"
}
