/*
 * Holds one series' details in the same shape as the movie details, but with first air date,
 * episode runtime and creator; recommendations reuse the recommended-movie type.
 */
package com.sylavia.core.network

data class TMDBTVDetails(
    val title: String?,
    val overview: String?,
    val posterURL: String?,
    val backdropURL: String?,
    val firstAirDate: String?,
    val voteAverage: Double?,
    val episodeRuntimeMinutes: Int?,
    val genres: List<String>,
    val creator: String?,
    val cast: List<TMDBCastMember>,
    val videos: List<TMDBVideo>,
    val recommendations: List<TMDBRecommendedMovie>,
)
