package com.sylavia.presentation

import kotlinx.serialization.Serializable

/** An episode navigation target inside the player. */
@Serializable
data class EpisodeNavItem(
    val contentId: String,
    val label: String,
    val streamURL: String,
    val displayTitle: String,
    val qualityVariants: List<QualityVariantItem>? = null,
    val season: Int? = null,
    val episodeNumber: Int? = null,
)
