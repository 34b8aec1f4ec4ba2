/*
 * Serializable stream variant of a content item, with quality, rank and backup flag.
 */
package com.sylavia.presentation

import kotlinx.serialization.Serializable

@Serializable
data class QualityVariantItem(
    val contentId: String,
    val streamURL: String,
    val quality: String?,
    val qualityRank: Int = 0,
    val isBackup: Boolean = false,
)
