/*
 * Immutable serializable record of one channel and its stream address.
 */
package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Only addedAt and tmdbId have defaults, so serialized input may omit them.
 */
@Serializable
data class Channel(
    val id: String,
    val name: String,
    val logoURL: String?,
    val categoryId: String,
    val streamURL: String,
    val epgChannelId: String?,
    val addedAt: Instant? = null,
    val tmdbId: String? = null,
)
