package com.sylavia.core.network

/**
 * Per-record-type cache key. An `A` query and an `AAAA` query for the same
 * host are independent cache entries.
 */
data class CacheKey(
    val host: String,
    val type: Int,
)
