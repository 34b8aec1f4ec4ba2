package com.sylavia.core.catalog

import com.sylavia.core.model.Channel

/** A live channel candidate (a provider variant) carrying parsed quality metadata. */
data class LiveVariant(
    val channel: Channel,
    val quality: String?,
    val qualityRank: Int,
    val isBackup: Boolean,
)
