/*
 * Serializable variant pairing a channel with optional languages, and a quality label whose rank
 * defaults to zero.
 */
package com.sylavia.core.catalog

import com.sylavia.core.model.Channel
import kotlinx.serialization.Serializable

@Serializable
data class VODVariant(
    val id: String,
    val channel: Channel,
    val language: String?,
    val filterLanguage: String?,
    val quality: String? = null,
    val qualityRank: Int = 0
)
