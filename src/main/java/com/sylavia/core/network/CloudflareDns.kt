package com.sylavia.core.network

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

/**
 * Resolver that routes DNS lookups for OkHttp through Cloudflare's public
 * DNS-over-HTTPS endpoints.
 *
 * [platformHttpClient] installs it into the OkHttp engine config.
 */
object CloudflareDns : Dns {

  // Setting "sylavia.doh.endpoints" (comma-separated) replaces the Cloudflare endpoints.
  private val endpoints get() = System.getProperty("sylavia.doh.endpoints")?.split(',') ?: listOf(
    "https://1.1.1.1/dns-query",
    "https://1.0.0.1/dns-query",
  )

  private val cache = ConcurrentHashMap<CacheKey, CacheEntry>()

  /**
   * Resolve [hostname] via DoH.
   *
   * A records are tried first; AAAA records are only queried when there are
   * no A records. Falls back to the system resolver when nothing is found.
   */
  override fun lookup(hostname: String): List<InetAddress> {
    // Empty names, localhost aliases, .local names and IP literals go straight to the OS resolver.
    if (!shouldUseCloudflareDoH(hostname)) {
      return Dns.SYSTEM.lookup(hostname)
    }

    // Any exception, from the network or from getByAddress, becomes an empty result, so the system
    // resolver takes over.
    val resolved = runCatching {
      val aAnswers = resolve(hostname, TYPE_A)
      // AAAA is queried only when A returns nothing, so a host with both gets IPv4 addresses only.
      val bytes = if (aAnswers.isEmpty()) resolve(hostname, TYPE_AAAA) else aAnswers
      bytes.map { raw -> InetAddress.getByAddress(hostname, raw) }
    }.getOrNull().orEmpty()

    return resolved.ifEmpty { Dns.SYSTEM.lookup(hostname) }
  }

  /**
   * Resolve [host] to a list of raw IP bytes (4 bytes for A, 16 bytes for AAAA)
   * using Cloudflare DoH. First Cloudflare IP to respond wins; a non-zero
   * status (e.g. NXDOMAIN) yields an empty list without trying the backup.
   */
  private fun resolve(host: String, type: Int): List<ByteArray> {
    val key = CacheKey(host.lowercase(), type)
    val now = System.currentTimeMillis()
    cache[key]?.let { entry ->
      if (entry.expiresAtMs > now) return entry.addresses
    }

    val body = query(host, type) ?: return emptyList()
    val addresses = parseDohAddresses(body, type)
    // Empty answers are not cached, so NXDOMAIN or a failed query is retried on every lookup.
    if (addresses.isEmpty()) return emptyList()

    // A TTL of 5 becomes 30 s and 3600 becomes 300 s. With no TTL found, 60 s is used.
    val ttlSeconds = parseDohMinTtlSeconds(body, type)?.coerceIn(MIN_TTL_SEC, MAX_TTL_SEC)
      ?: DEFAULT_TTL_SEC
    cache[key] = CacheEntry(addresses, now + ttlSeconds * 1000)
    return addresses
  }

  /**
   * Issue a GET to Cloudflare DoH. Called once per `(host, type)` per TTL
   * window. Returns the raw JSON body, or null on any HTTP failure.
   */
  private fun query(name: String, type: Int): String? {
    for (endpoint in endpoints) {
      val result = runCatching {
        val url = "$endpoint?name=${URLEncoder.encode(name, "UTF-8")}&type=$type"
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
          conn.connectTimeout = 3000
          conn.readTimeout = 3000
          // A redirect is handled like any other non-2xx response: it yields null and the next
          // endpoint is tried.
          conn.instanceFollowRedirects = false
          conn.setRequestProperty("Accept", "application/dns-json")
          val code = conn.responseCode
          if (code !in 200..299) return@runCatching null
          conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
          conn.disconnect()
        }
      }.getOrNull()
      // The first non-null body wins and the remaining endpoints are skipped.
      if (result != null) return result
    }
    return null
  }

}
