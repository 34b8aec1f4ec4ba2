package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Posição de retomada de um item. */
@Serializable
data class PlaybackBookmark(
    val contentId: String,
    val positionSeconds: Double,
    val updatedAt: Instant,
)
