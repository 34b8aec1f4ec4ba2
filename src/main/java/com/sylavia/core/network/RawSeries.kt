/*
 * Turns one raw Xtream series entry into a Series, or returns null when it cannot be used. Every
 * field arrives as a nullable string through FlexibleStringSerializer.
 */
package com.sylavia.core.network

import com.sylavia.core.model.Series
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Raw `get_series` entry; [toSeries] drops entries without an id or a name. */
@Serializable
internal class RawSeries(
    @SerialName("series_id") @Serializable(with = FlexibleStringSerializer::class) val seriesId: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val name: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val cover: String? = null,
    @SerialName("category_id") @Serializable(with = FlexibleStringSerializer::class) val categoryId: String? = null,
    @SerialName("last_modified") @Serializable(with = FlexibleStringSerializer::class) val lastModified: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val tmdb: String? = null,
    @SerialName("tmdb_id") @Serializable(with = FlexibleStringSerializer::class) val tmdbId: String? = null,
) {
    fun toSeries(): Series? {
        // The id is checked with nonEmptyXtreamValue and trimmed, and a failed check returns null
        // before anything else is read.
        val id = nonEmptyXtreamValue(seriesId)?.trim() ?: return null
        // The name's return null inside the argument list leaves the function before Series is
        // built. A missing category becomes an empty string, and the tmdb and tmdb_id keys are
        // combined by xtreamTmdbId.
        return Series(
            id = id,
            name = nonEmptyXtreamValue(name)?.trim() ?: return null,
            categoryId = categoryId.orEmpty(),
            coverURL = resolveXtreamImageURL(cover),
            tmdbId = xtreamTmdbId(tmdb, tmdbId),
            addedAt = parseXtreamTimestamp(lastModified),
        )
    }
}
