/*
 * Holds one movie's details as plain values; scalar fields may be null, while genres, cast, videos
 * and recommendations are non-null lists that may be empty.
 */
package com.sylavia.core.network

data class TMDBMovieDetails(
    val title: String?,
    val overview: String?,
    val posterURL: String?,
    val backdropURL: String?,
    val releaseDate: String?,
    val voteAverage: Double?,
    val runtimeMinutes: Int?,
    val genres: List<String>,
    val director: String?,
    val cast: List<TMDBCastMember>,
    val videos: List<TMDBVideo>,
    val recommendations: List<TMDBRecommendedMovie>,
)
