/*
 * Holds a TV show decoded from a TMDB JSON response and converts it into TMDBTVDetails through
 * shared mapping helpers.
 */
package com.sylavia.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to null or an empty list
 * instead of failing.
 */
@Serializable
internal class RawTMDBTVShow(
    val name: String? = null,
    val overview: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("first_air_date") val firstAirDate: String? = null,
    @SerialName("vote_average") val voteAverage: Double? = null,
    @SerialName("episode_run_time") val episodeRunTime: List<Int> = emptyList(),
    val genres: List<RawTMDBGenre> = emptyList(),
    @SerialName("created_by") val createdBy: List<RawTMDBCreator> = emptyList(),
    val credits: RawTMDBCredits? = null,
    val videos: RawTMDBVideos? = null,
    val recommendations: RawTMDBRecommendations? = null,
) {
    /**
     * Only the first episode run time is kept, and creator names join with commas: two creators
     * give "A, B", while none gives null rather than an empty string.
     */
    fun toDetails() = TMDBTVDetails(
        title = nonEmpty(name),
        overview = nonEmpty(overview),
        posterURL = TMDBClient.imageURL(posterPath, "w500"),
        backdropURL = TMDBClient.imageURL(backdropPath, "w1280"),
        firstAirDate = nonEmpty(firstAirDate),
        voteAverage = voteAverage,
        episodeRuntimeMinutes = episodeRunTime.firstOrNull(),
        genres = genres.map { it.name },
        creator = createdBy.map { it.name }.takeIf { it.isNotEmpty() }?.joinToString(", "),
        cast = mapCast(credits),
        videos = mapVideos(videos),
        recommendations = mapRecommendations(recommendations, title = { it.name })
    )
}
