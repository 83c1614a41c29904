package xstream.data

import java.io.FileNotFoundException
import scala.util.control.NonFatal

/** What catalogs and dataset providers may use from the node configuration (dacp.Config implements it). */
trait CatalogContext:
  def plugins: PluginEnvironment
  def configuredDatasets: Map[String, DatasetDefinition]
  /** Creates a dataset through the provider its definition names. */
  def createDataset(definition: DatasetDefinition): PublishedDataset
  def countFileRecordsOnStartup: Boolean

/** One `datasets.<name>` entry: provider id, JSON description text and provider settings. */
final case class DatasetDefinition(name: String, provider: String, description: String = "{}",
                                   settings: Map[String, Any] = Map.empty)

/** One `sources.<name>` entry. */
final case class SourceDefinition(provider: String, settings: Map[String, Any])

/** The `data_catalog` setting: a CatalogProvider id and its source settings. */
final case class DataCatalogDefinition(provider: String, source: Map[String, Any] = Map.empty)

/** A dataset as the directory lists it; `description` is JSON object text. */
final case class DatasetInfo(name: String, description: String)

/** A snapshot of the catalog; `complete` is false when some sources could not be listed. */
final case class DatasetDirectory(entries: Seq[DatasetInfo], complete: Boolean = true, unavailableSources: Long = 0)

/** The datasets a node serves. */
trait DataCatalog extends AutoCloseable:
  def directory(check: () => Unit): DatasetDirectory
  /** Leases the named dataset; an unknown name throws java.io.FileNotFoundException. */
  def open(name: String, check: () => Unit): DatasetLease
  def close(): Unit = ()

/** Holds a dataset open; `open` gives access to its items. */
trait DatasetLease extends AutoCloseable:
  def open(check: () => Unit): DatasetAccess
  def close(): Unit = ()

/** A dataset created by a DatasetProvider. */
trait PublishedDataset extends AutoCloseable:
  def info: DatasetInfo
  def open(check: () => Unit): DatasetAccess
  def close(): Unit = ()

/** Plugin that turns a dataset definition into a dataset. */
trait DatasetProvider extends PluginService:
  def create(definition: DatasetDefinition, context: CatalogContext): PublishedDataset

/** Plugin that builds a catalog from a `data_catalog` definition. */
trait CatalogProvider extends PluginService:
  def create(definition: DataCatalogDefinition, context: CatalogContext): DataCatalog

object DataCatalogs:
  /** Builds the catalog through the CatalogProvider that the definition names. */
  def create(definition: DataCatalogDefinition, context: CatalogContext): DataCatalog =
    context.plugins.byId(classOf[CatalogProvider], definition.provider).create(definition, context)

/** The process-wide catalog that `context:` item references resolve against. */
object DataCatalogRuntime:
  @volatile private var bound: DataCatalog = null

  /**
   * Makes `value` the runtime catalog. Closing the returned lease closes the catalog (once) and clears
   * the runtime when it still holds this catalog.
   */
  def bind(value: DataCatalog): AutoCloseable =
    synchronized { bound = value }
    new AutoCloseable:
      private val closed = java.util.concurrent.atomic.AtomicBoolean()
      def close(): Unit = if closed.compareAndSet(false, true) then
        DataCatalogRuntime.synchronized { if bound eq value then bound = null }
        value.close()

  def catalog: DataCatalog =
    val c = bound
    if c == null then throw IllegalStateException("no data catalog is bound")
    c

/** Catalog provider "static": the datasets of the configuration, created when the catalog is built. */
class StaticCatalogProvider extends CatalogProvider:
  def id = "static"
  def create(definition: DataCatalogDefinition, context: CatalogContext): DataCatalog =
    require(definition.source.isEmpty, "static catalog takes no source settings")
    var created = Vector.empty[(String, PublishedDataset)]
    try
      context.configuredDatasets.toVector.sortBy(_._1).foreach: (name, d) =>
        created :+= name -> context.createDataset(d)
    catch case NonFatal(e) =>
      created.foreach((_, ds) => try ds.close() catch case NonFatal(s) => e.addSuppressed(s))
      throw e
    StaticCatalog(created.toMap)

private final class StaticCatalog(datasets: Map[String, PublishedDataset]) extends DataCatalog:
  def directory(check: () => Unit): DatasetDirectory =
    check()
    DatasetDirectory(datasets.toVector.sortBy(_._1).map((name, ds) => DatasetInfo(name, ds.info.description)))
  def open(name: String, check: () => Unit): DatasetLease =
    check()
    val ds = datasets.getOrElse(name, throw FileNotFoundException(s"dataset $name"))
    new DatasetLease:
      def open(check: () => Unit): DatasetAccess = ds.open(check)
  override def close(): Unit =
    var failure: Throwable = null
    datasets.values.foreach: ds =>
      try ds.close() catch case NonFatal(e) => if failure == null then failure = e else failure.addSuppressed(e)
    if failure != null then throw failure
