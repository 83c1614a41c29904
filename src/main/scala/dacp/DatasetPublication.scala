/*
 * Decides whether a caller may read a dataset's content from a publication policy held in the
 * dataset's JSON description. parse turns the description into a Policy, and readable checks it
 * against the current time. The require methods throw UNAUTHORIZED, or DatasetNotFound for an
 * unknown local name, when a read is denied. requireTask collects a task's input URIs, requireUri
 * finds each URI's dataset on this node or another, and requireDataset fetches its description. A
 * true trusted flag skips every check.
 */
package dacp

import dacp.protocol.Metadata
import dacp.union.Rpc
import java.net.URI
import java.time.Instant
import scala.jdk.CollectionConverters.*
import org.apache.arrow.flight.CallStatus
import org.apache.arrow.flight.FlightDescriptor
import org.apache.arrow.memory.BufferAllocator
import xstream.data.DatasetNotFound
import xstream.data.Data
import xstream.engine.*

object DatasetPublication:
  /**
   * parse sets publicAt only for the "embargoed" mode.
   */
  final case class Policy(mode: String, publicAt: Option[Instant] = None):
    /**
     * Public is readable at any time and embargoed is readable from publicAt onward, that instant
     * included; any other mode is never readable.
     */
    def readable(now: Instant = Instant.now): Boolean =
      mode match
        case "public" => true
        case "embargoed" => !now.isBefore(publicAt.get)
        case _ => false

  /**
   * A description with no "publication" key is private. Otherwise the object must hold exactly the
   * fields its policy needs, for example policy and public_at for embargoed; any extra or missing
   * field fails a require with IllegalArgumentException.
   */
  def parse(description: String): Policy =
    val root = Data.mapper.readTree(description)
    val p = root.get("publication")
    if p == null then Policy("private")
    else
      require(p.isObject, "publication must be an object")
      val fields = p.fieldNames.asScala.toSet
      require(p.path("policy").isTextual, "publication.policy is required")
      p.path("policy").asText match
        case "embargoed" =>
          require(fields == Set("policy", "public_at") && p.path("public_at").isTextual, "embargoed publication requires public_at")
          Policy("embargoed", Some(Instant.parse(p.path("public_at").asText)))
        case mode @ ("public" | "private") =>
          require(fields == Set("policy"), "unexpected publication field")
          Policy(mode)
        case _ => throw IllegalArgumentException("unknown publication policy")

  def trustedUnion: Boolean =
    Rpc.isAuthenticatedCall && Rpc.principal.kind == "union" && Rpc.principal.active()

  def trustedService(config: Config): Boolean =
    // An authenticated caller whose credential id the config marks as internal also counts as
    // trusted.
    trustedUnion || Rpc.isAuthenticatedCall && Rpc.principal.credentialId.exists(config.credentials.isInternal)

  def requireRead(description: String, trusted: Boolean = false): Unit =
    if !trusted && !parse(description).readable() then
      throw CallStatus.UNAUTHORIZED.withDescription("dataset content is not public").toRuntimeException()

  def requireDataset(config: Config, name: String, trusted: Boolean = false): Unit =
    if !trusted then
      val info = config.datasetDirectory().entries.find(_.name == name).getOrElse(throw DatasetNotFound())
      requireRead(info.description, trusted)

  def requireUri(config: Config, allocator: BufferAllocator, value: String, trusted: Boolean = false): Unit =
    // A "context:" value is moved onto this node's origin, keeping only its raw path.
    val uri = if value.startsWith("context:") then DacpUri.origin(config.uri(""))+URI.create(value).getRawPath else value
    // The dataset name is the first path segment, so "/sales/2020" gives "sales".
    val dataset = DacpUri.parse(uri).getPath.stripPrefix("/").split("/", 2).head
    if DacpUri.origin(uri) == DacpUri.origin(config.uri("")) then requireDataset(config, dataset, trusted)
    else if !trusted then
      // A dataset on another node is checked through the description that node returns, and the
      // connection is closed even if the lookup or the check throws.
      val client = NodeConnection.open(config, allocator, uri)
      try
        val info = client.getInfo(FlightDescriptor.path("datasets", dataset))
        requireRead(Metadata.DataSet.parseFrom(info.getAppMetadata).getDescription)
      finally client.close()

  def requireTask(
      config: Config,
      allocator: BufferAllocator,
      task: Task,
      trusted: Boolean = trustedUnion,
  ): Unit =
    // Reads are resolved for a one-step plan against this node's URI, then the read binding's URI
    // and each input URI are checked, each distinct URI once.
    val resolved = Jobs.resolveReads(JobPlan(Vector(task), Map.empty), config.uri("")).steps.head
    val uris = Jobs.readBinding(resolved).flatMap(_.uri).toSeq ++ resolved.inputs.values.flatMap(_.uri)
    uris.distinct.foreach(requireUri(config, allocator, _, trusted))
