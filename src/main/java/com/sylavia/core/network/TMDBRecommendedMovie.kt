/*
 * Holds a recommended title's id and title, with an optional poster URL.
 */
package com.sylavia.core.network

data class TMDBRecommendedMovie(
    val id: Int,
    val title: String,
    val posterURL: String?,
)
