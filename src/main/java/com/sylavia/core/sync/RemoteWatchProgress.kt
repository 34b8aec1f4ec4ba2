/*
 * Decodes a snake_case JSON watch-progress record and converts it into the app's WatchProgress
 * model. Keys missing from the payload take the defaults below: resumable becomes true and the
 * optional series and poster fields become null.
 */
package com.sylavia.core.sync

import com.sylavia.core.model.WatchProgress
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * updated_at must be an ISO-8601 string. Required keys without defaults, such as stream_url, make
 * decoding throw if they are absent.
 */
@Serializable
internal data class RemoteWatchProgress(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("profile_id") val profileId: String,
    val title: String,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("stream_url") val streamUrl: String,
    @SerialName("position_seconds") val positionSeconds: Double,
    @SerialName("duration_seconds") val durationSeconds: Double,
    val resumable: Boolean = true,
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("series_title") val seriesTitle: String? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    @SerialName("updated_at") val updatedAt: Instant,
    val season: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null
) {
    /**
     * Copies each field one-to-one except userId and profileId, which WatchProgress does not
     * receive.
     */
    fun toProgress(): WatchProgress = WatchProgress(
        id = id,
        title = title,
        posterURL = posterUrl,
        streamURL = streamUrl,
        positionSeconds = positionSeconds,
        durationSeconds = durationSeconds,
        updatedAt = updatedAt,
        resumable = resumable,
        seriesId = seriesId,
        seriesTitle = seriesTitle,
        season = season,
        episodeNumber = episodeNumber
    )
}
