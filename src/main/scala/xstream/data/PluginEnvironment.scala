package xstream.data

import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters.*

/**
 * The installed plugins: every implementation that java.util.ServiceLoader finds on the class path
 * and in the jars of `directory`. Built-ins are registered in META-INF/services like any plugin.
 * Closing releases the class loader of the plugin directory.
 */
class PluginEnvironment(directory: Option[Path]) extends AutoCloseable:
  private val jarLoader: Option[URLClassLoader] = directory.map: dir =>
    require(Files.isDirectory(dir), s"plugin_directory is not a directory: $dir")
    val listing = Files.list(dir)
    val jars = try listing.iterator.asScala.filter(_.getFileName.toString.endsWith(".jar")).toVector.sortBy(_.toString)
      finally listing.close()
    new URLClassLoader(jars.map(_.toUri.toURL).toArray, classOf[PluginEnvironment].getClassLoader)
  private val loader: ClassLoader = jarLoader.getOrElse(classOf[PluginEnvironment].getClassLoader)
  private val found = new ConcurrentHashMap[Class[?], Vector[Any]]()

  /** Every implementation of `cls`, in ServiceLoader order (class path first, then plugin jars). */
  def services[T](cls: Class[T]): Seq[T] =
    found.computeIfAbsent(cls, _ => ServiceLoader.load(cls, loader).iterator.asScala.toVector).asInstanceOf[Vector[T]]

  /** The first implementation of `cls` whose PluginService.id is `id`. */
  def byId[T](cls: Class[T], id: String): T =
    services(cls).collectFirst { case p: PluginService if p.id == id => p.asInstanceOf[T] }
      .getOrElse(throw IllegalArgumentException(s"unknown ${cls.getSimpleName} provider: $id"))

  /**
   * The views of an item, in preference order: none for folders; "records" for Arrow files, then
   * each plugin view whose DataViewSupport supports the item, then "bytes" for every file.
   */
  def views(item: Item): Seq[String] =
    if item.kind == "folder" then Seq.empty
    else
      // Plugin views come before bytes, so an item a plugin understands is offered through it first.
      val records = if item.format == "arrow" then Vector("records") else Vector.empty
      (records ++ services(classOf[DataViewSupport]).filter(_.supports(item)).map(_.id) :+ "bytes").distinct

  /**
   * Reads `datasets.<name>` from the configuration: `provider` (required, a known DatasetProvider),
   * `description` (a mapping or JSON object text, default {}), `settings` (a mapping, default empty).
   */
  def datasetDefinition(raw: Map[String, Any], name: String): DatasetDefinition =
    val unknown = raw.keySet -- Set("provider", "description", "settings")
    require(unknown.isEmpty, s"unknown dataset setting for $name: ${unknown.toVector.sorted.mkString(", ")}")
    val provider = raw.get("provider") match
      case Some(p: String) if p.nonEmpty => p
      case _ => throw IllegalArgumentException(s"dataset $name requires a provider")
    byId(classOf[DatasetProvider], provider)
    val description = raw.get("description") match
      case None | Some(null) => "{}"
      case Some(text: String) =>
        DatasetDescriptions.validate(text)
        Data.mapper.writeValueAsString(Data.mapper.readTree(text))
      case Some(m @ (_: java.util.Map[?, ?] | _: scala.collection.Map[?, ?])) =>
        Data.mapper.writeValueAsString(PluginEnvironment.javaValue(m))
      case Some(_) => throw IllegalArgumentException(s"description of dataset $name must be a mapping or JSON text")
    DatasetDescriptions.validate(description)
    val settings: Map[String, Any] = raw.get("settings") match
      case None | Some(null) => Map.empty
      case Some(m: java.util.Map[?, ?]) => m.asScala.map((k, v) => k.toString -> v).toMap
      case Some(m: scala.collection.Map[?, ?]) => m.map((k, v) => k.toString -> v).toMap
      case Some(_) => throw IllegalArgumentException(s"settings of dataset $name must be a mapping")
    DatasetDefinition(name, provider, description, settings)

  def close(): Unit =
    found.clear()
    jarLoader.foreach(_.close())

object PluginEnvironment:
  /** Scala maps and sequences inside a YAML-like value, turned into Java ones so Jackson writes them as JSON. */
  private def javaValue(v: Any): Any = v match
    case m: scala.collection.Map[?, ?] => javaMap(m)
    case m: java.util.Map[?, ?] => javaMap(m.asScala)
    case s: scala.collection.Seq[?] => s.map(javaValue).asJava
    case s: java.util.List[?] => s.asScala.map(javaValue).asJava
    case other => other
  private def javaMap(m: scala.collection.Map[?, ?]): java.util.Map[String, Any] =
    val out = new java.util.LinkedHashMap[String, Any]()
    m.foreach((k, x) => out.put(k.toString, javaValue(x)))
    out
