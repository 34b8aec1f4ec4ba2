package com.sylavia.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Movie counterpart of [RawTMDBTVShow]: every field has a default, so a response that omits a key
 * still decodes.
 */
@Serializable
internal class RawTMDBMovie(
    val title: String? = null,
    val overview: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("vote_average") val voteAverage: Double? = null,
    val runtime: Int? = null,
    val genres: List<RawTMDBGenre> = emptyList(),
    val credits: RawTMDBCredits? = null,
    val videos: RawTMDBVideos? = null,
    val recommendations: RawTMDBRecommendations? = null,
) {
    /** director is null without a crew member whose job is "Director", else names joined. */
    fun toDetails() = TMDBMovieDetails(
        title = nonEmpty(title),
        overview = nonEmpty(overview),
        posterURL = TMDBClient.imageURL(posterPath, "w500"),
        backdropURL = TMDBClient.imageURL(backdropPath, "w1280"),
        releaseDate = nonEmpty(releaseDate),
        voteAverage = voteAverage,
        runtimeMinutes = runtime?.takeIf { it > 0 },
        genres = genres.map { it.name },
        director = credits?.crew.orEmpty().filter { it.job == "Director" }.map { it.name }
            .takeIf { it.isNotEmpty() }?.joinToString(", "),
        cast = mapCast(credits),
        videos = mapVideos(videos),
        recommendations = mapRecommendations(recommendations, title = { it.title }),
    )
}
