/*
 * Holds one serializable snapshot of categories, live and VOD channels and series, stamped with
 * the time it was saved.
 */
package com.sylavia.core.cache

import com.sylavia.core.model.Category
import com.sylavia.core.model.Channel
import com.sylavia.core.model.Series
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Both nullable fields default to null, so encoded data that lacks them still decodes.
 */
@Serializable
data class PlaylistCache(
    val categories: List<Category>,
    val liveChannels: List<Channel>,
    val vodChannels: List<Channel>,
    val series: List<Series>,
    val savedAt: Instant,
    val accountSignature: String? = null,
    val contentHash: String? = null,
)
