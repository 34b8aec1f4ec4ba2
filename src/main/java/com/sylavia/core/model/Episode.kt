/*
 * Serializable episode of a series, holding its stream URL, season position and an optional
 * thumbnail.
 */
package com.sylavia.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class Episode(
    val id: String,
    val seriesId: String,
    val title: String,
    val streamURL: String,
    val season: Int,
    val episodeNumber: Int,
    val thumbnailURL: String?,
)
