package com.sylavia.core.network

import com.sylavia.core.catalog.TMDBListItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A trending / top-rated page. */
@Serializable
internal class RawTMDBList(val results: List<RawTMDBListEntry> = emptyList())

/** Movies carry [title], shows [name]. */
@Serializable
internal class RawTMDBListEntry(
    val id: Int,
    val title: String? = null,
    val name: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
) {
    /** Null when the entry has no usable title. */
    fun toListItem(): TMDBListItem? {
        val label = nonEmpty(title) ?: nonEmpty(name) ?: return null
        return TMDBListItem(id = id, title = label, posterURL = TMDBClient.imageURL(posterPath, "w342"))
    }
}
