package com.sylavia.core.network

import java.net.InetAddress

/**
 * Parses a Cloudflare DoH JSON response and extracts the IP addresses for
 * the requested [recordType].
 *
 * Only returns answers matching [recordType]; answers of other types are
 * ignored.
 *
 * Returns an empty list for `Status != 0` (e.g. NXDOMAIN) so callers fall
 * back to the system resolver.
 */
internal fun parseDohAddresses(json: String, recordType: Int): List<ByteArray> {
  // A missing Status field reads as -1, which also yields an empty list.
  if (dohStatus(json) != 0) return emptyList()
  return dohAnswerData(json, recordType).mapNotNull { data -> textToAddressBytes(data, recordType) }
}

/**
 * Extracts the minimum TTL (in seconds) from the DoH answer records that match
 * [recordType]. Returns null when no matching records are found.
 */
internal fun parseDohMinTtlSeconds(json: String, recordType: Int): Long? {
  // This matches only when "type" is directly followed by "TTL" in the same answer. recordType is
  // an Int, so it adds no regex metacharacters.
  val pattern = Regex(
    """"type"\s*:\s*$recordType\s*,\s*"TTL"\s*:\s*(\d+)""",
    RegexOption.IGNORE_CASE
  )
  val ttlValues = pattern
    .findAll(json)
    .mapNotNull { it.groupValues[1].toLongOrNull() }
    .toList()
  if (ttlValues.isNotEmpty()) return ttlValues.min()

  // Fallback: pair each TTL with the following data and keep those whose data parses for [recordType].
  return Regex("""\"TTL\"\s*:\s*(\d+)\s*,\s*\"data\"\s*:\s*\"([^\"]+)\"""")
    .findAll(json)
    .mapNotNull { match ->
      val ttl = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
      // Drops TTLs whose data is not an address of recordType, such as a CNAME's TTL in an A
      // query.
      if (textToAddressBytes(match.groupValues[2], recordType) == null) null else ttl
    }
    .minOrNull()
}

/**
 * Reads `Status` from the JSON body: 0 = NOERROR, 2 = SERVFAIL,
 * 3 = NXDOMAIN, 5 = REFUSED, etc. Any non-zero status means the answer set
 * is invalid. Returns -1 when the field is missing.
 */
private fun dohStatus(json: String): Int {
  return Regex("""\"Status\"\s*:\s*(\d+)""").find(json)
    ?.groupValues
    ?.getOrNull(1)
    ?.toIntOrNull()
    ?: -1
}

/**
 * Returns every `data` string on an `Answer` entry whose `type` matches
 * [recordType]. Each item is the answer text exactly as the server returned it.
 */
private fun dohAnswerData(json: String, recordType: Int): List<String> {
  // Matches only innermost brace pairs, one per JSON object. Objects without a matching type or a
  // data field yield null below.
  val items = Regex("""\{[^{}]+\}""").findAll(json).map { it.value }

  return items.mapNotNull { item ->
    val type = Regex("""\"type\"\s*:\s*(\d+)""").find(item)
      ?.groupValues
      ?.getOrNull(1)
      ?.toIntOrNull()
      ?: return@mapNotNull null
    if (type != recordType) return@mapNotNull null

    Regex("""\"data\"\s*:\s*\"([^\"]+)\"""")
      .find(item)
      ?.groupValues
      ?.getOrNull(1)
  }.toList()
}

/**
 * Converts the `data` field of a DoH answer to raw IP bytes.
 *
 * Cloudflare returns A records as dotted decimal (e.g. "142.250.80.46") and AAAA
 * records as a literal IPv6 string (e.g. "2606:4700:4700::1111"). Anything else
 * (CNAME, MX, TXT...) is silently ignored.
 */
internal fun textToAddressBytes(data: String, recordType: Int): ByteArray? {
  if (recordType == TYPE_A) {
    return parseIpv4(data.trim())
  }
  if (recordType != TYPE_AAAA) return null

  // Parse IPv6 via java.net.InetAddress: validates + normalises.
  val trimmed = data.trim()
  if (!trimmed.contains(':')) return null
  return runCatching { InetAddress.getByName(trimmed).address }
    .getOrNull()
    ?.takeIf { it.size == 16 }
}

/**
 * Skip DoH for hostnames we should let the OS resolve normally
 * (loopback aliases, .local mDNS, raw IPs).
 */
internal fun shouldUseCloudflareDoH(host: String): Boolean {
  val normalized = host.trim().lowercase()
  // Input is trimmed and lowercased first, so " LOCALHOST " also bypasses DoH.
  if (normalized.isEmpty() || normalized == "localhost") return false
  if (normalized.endsWith(".localhost") || normalized.endsWith(".local")) return false
  if (isIpLiteral(normalized)) return false
  return true
}

/**
 * Returns true when [host] is either an IPv4 dotted quad or a valid IPv6
 * literal. Used to bypass DoH for literal IPs (no DNS step needed).
 */
private fun isIpLiteral(host: String): Boolean {
  if (parseIpv4(host) != null) return true
  if (!host.contains(':')) return false
  // An IPv4-mapped literal yields 4 bytes here and is not counted as an IPv6 literal.
  return runCatching { InetAddress.getByName(host).address.size == 16 }.getOrDefault(false)
}

/**
 * Parse a dotted-decimal IPv4 string into 4 bytes, or null if invalid
 * (e.g. "256.1.1.1").
 */
private fun parseIpv4(text: String): ByteArray? {
  val parts = text.split('.')
  // "1.2.3" and "1.2.3.4.5" are rejected here before any part is parsed.
  if (parts.size != 4) return null
  val ipv4Bytes = ByteArray(4)
  for (i in 0 until 4) {
    val part = parts[i].toIntOrNull() ?: return null
    if (part !in 0..255) return null
    // toByte keeps the low 8 bits, so 200 is stored as -56, the same bits as 0xC8.
    ipv4Bytes[i] = part.toByte()
  }
  return ipv4Bytes
}

// Cache lifetime bounds for DoH answers, in seconds.
const val DEFAULT_TTL_SEC = 60L
const val MAX_TTL_SEC = 300L
const val MIN_TTL_SEC = 30L

// DNS record type numbers from RFC 1035 / RFC 3596.
const val TYPE_A = 1
const val TYPE_AAAA = 28
