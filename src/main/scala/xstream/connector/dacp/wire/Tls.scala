package xstream.connector.dacp.wire

import java.nio.charset.StandardCharsets.US_ASCII
import java.nio.file.{Files, Path}
import java.security.{KeyFactory, KeyStore, MessageDigest, PrivateKey}
import java.security.cert.{CertificateFactory, X509Certificate}
import java.security.spec.PKCS8EncodedKeySpec
import java.util.{Base64, HexFormat}
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory, X509TrustManager}
import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * The node's TLS material, all PEM: `cert` is the certificate chain (node certificate first), `key`
 * its PKCS#8 private key (RSA or EC), `ca` the certificate authority that signs nodes and clients.
 * Files are read on first use.
 */
final class Tls(val cert: Path, val key: Path, val ca: Path):
  lazy val chain: Vector[X509Certificate] = Tls.certificates(cert)
  lazy val authorities: Vector[X509Certificate] = Tls.certificates(ca)
  lazy val privateKey: PrivateKey = Tls.privateKey(key)

  /** "sha256:" + lowercase hex SHA-256 of the node certificate's DER. */
  lazy val identity: String = Tls.identity(chain.head)

  /** Trusts exactly the certificates of `ca`. */
  lazy val trustManager: X509TrustManager =
    val store = KeyStore.getInstance(KeyStore.getDefaultType)
    store.load(null, null)
    authorities.zipWithIndex.foreach((c, i) => store.setCertificateEntry(s"ca-$i", c))
    val f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    f.init(store)
    f.getTrustManagers.collectFirst { case t: X509TrustManager => t }.get

  /** Server-side JDK context with the node certificate and key, trusting the CA. */
  lazy val sslContext: SSLContext =
    val password = Array.emptyCharArray
    val store = KeyStore.getInstance("PKCS12")
    store.load(null, null)
    store.setKeyEntry("node", privateKey, password, chain.toArray)
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keys.init(store, password)
    val c = SSLContext.getInstance("TLS")
    c.init(keys.getKeyManagers, Array(trustManager), null)
    c

  /** A client certificate chain (leaf first) that the CA signed and that is valid now. */
  def trusted(peer: Seq[X509Certificate]): Boolean =
    peer.nonEmpty && Try(trustManager.checkClientTrusted(peer.toArray, peer.head.getPublicKey.getAlgorithm)).isSuccess

object Tls:
  /** "sha256:" + lowercase hex SHA-256 of the certificate's DER encoding. */
  def identity(c: X509Certificate): String =
    "sha256:" + HexFormat.of.formatHex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded))

  /** Every certificate of a PEM file, in file order. */
  def certificates(p: Path): Vector[X509Certificate] =
    val in = Files.newInputStream(p)
    val all = try CertificateFactory.getInstance("X.509").generateCertificates(in).asScala.toVector finally in.close()
    val certs = all.collect { case c: X509Certificate => c }
    require(certs.nonEmpty, s"no certificate in $p")
    certs

  /** A PEM "PRIVATE KEY" (PKCS#8) block holding an RSA or EC key. */
  def privateKey(p: Path): PrivateKey =
    val text = new String(Files.readAllBytes(p), US_ASCII)
    val begin = "-----BEGIN PRIVATE KEY-----"
    val end = "-----END PRIVATE KEY-----"
    val start = text.indexOf(begin)
    require(start >= 0 && text.indexOf(end, start) > start, s"$p: expected a PKCS#8 PEM key (BEGIN PRIVATE KEY)")
    val der = Base64.getMimeDecoder.decode(text.substring(start + begin.length, text.indexOf(end, start)))
    val spec = PKCS8EncodedKeySpec(der)
    Vector("RSA", "EC").iterator.flatMap(a => Try(KeyFactory.getInstance(a).generatePrivate(spec)).toOption)
      .nextOption().getOrElse(throw IllegalArgumentException(s"$p: unsupported private key (expected RSA or EC)"))
