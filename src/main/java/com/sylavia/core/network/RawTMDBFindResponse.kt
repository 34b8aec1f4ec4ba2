/*
 * Holds the movie and TV matches of a TMDB find lookup. A missing list decodes as empty.
 */
package com.sylavia.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `find/{imdb_id}` response: the movie and TV matches. */
@Serializable
internal class RawTMDBFindResponse(
    @SerialName("movie_results") val movieResults: List<RawTMDBId> = emptyList(),
    @SerialName("tv_results") val tvResults: List<RawTMDBId> = emptyList(),
)

/**
 * id has no default, so a result without it fails to decode.
 */
@Serializable
internal class RawTMDBId(val id: Int)
