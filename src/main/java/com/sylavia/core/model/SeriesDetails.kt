/*
 * Holds the optional details of a series; every field defaults to null, so callers pass only the
 * details they have.
 */
package com.sylavia.core.model

data class SeriesDetails(
    val coverURL: String? = null,
    val backdropURL: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
    val tmdbId: String? = null,
)
