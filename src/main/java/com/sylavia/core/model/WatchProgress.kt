/*
 * Holds one title's saved playback position, optionally tied to a series episode, and works out
 * whether viewing is still under way; for example, 54 of 60 seconds gives 0.9, so it is not in
 * progress.
 */
package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The updatedAt field is serialized as ISO-8601 text, and the series fields default to null, so
 * data without them still decodes.
 */
@Serializable
data class WatchProgress(
    val id: String,
    val title: String,
    val posterURL: String?,
    val streamURL: String,
    val positionSeconds: Double,
    val durationSeconds: Double,
    @Serializable(with = InstantIso8601Serializer::class)
    val updatedAt: Instant,
    val resumable: Boolean,
    val seriesId: String? = null,
    val seriesTitle: String? = null,
    val season: Int? = null,
    val episodeNumber: Int? = null
) {
    // In progress while less than 90% of a known duration has been watched.
    val isInProgress: Boolean
        get() = durationSeconds > 0 && positionSeconds / durationSeconds < 0.9
}
