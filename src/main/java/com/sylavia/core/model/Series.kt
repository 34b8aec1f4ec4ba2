package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * A series of the provider's catalogue, the series counterpart of [Channel].
 * Defaults on addedAt and tmdbId let input lacking those keys still decode.
 */
@Serializable
data class Series(
    val id: String,
    val name: String,
    val categoryId: String,
    val coverURL: String?,
    val tmdbId: String? = null,
    val addedAt: Instant? = null,
)
