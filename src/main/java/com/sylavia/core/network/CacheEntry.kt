package com.sylavia.core.network

/**
 * A cached answer for a single `(host, recordType)` pair.
 *
 * @property addresses Binary IP addresses returned by the DoH response
 *   (4-byte A or 16-byte AAAA, network byte order).
 * @property expiresAtMs Wall-clock time (ms since epoch) at which this entry
 *   is no longer usable. Derived from the minimum TTL in the DoH response,
 *   clamped to [MIN_TTL_SEC]..[MAX_TTL_SEC] seconds.
 */
data class CacheEntry(
    val addresses: List<ByteArray>,
    val expiresAtMs: Long,
)
