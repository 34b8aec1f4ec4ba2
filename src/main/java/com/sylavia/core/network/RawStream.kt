/*
 * Turns raw Xtream live and VOD entries into Channels. The kind an entry came from decides the URL
 * path segment and the fallback container extension, and the account credentials build the
 * playable stream URL.
 */
package com.sylavia.core.network

import com.sylavia.core.model.Channel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which Xtream stream list a [RawStream] came from; [segment] is its stream URL's path part. */
internal enum class RawStreamKind(val segment: String, val defaultExtension: String) {
    /**
     * Live entries play under the live segment and default to the ts extension.
     */
    Live("live", "ts"),
    /**
     * VOD entries play under the movie segment and default to the mp4 extension.
     */
    Vod("movie", "mp4"),
}

/**
 * Raw `get_live_streams` / `get_vod_streams` entry. Every field is optional and read through
 * [FlexibleStringSerializer]; [toChannel] drops entries without an id or a name.
 */
@Serializable
internal class RawStream(
    @SerialName("stream_id") @Serializable(with = FlexibleStringSerializer::class) val streamId: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val name: String? = null,
    @SerialName("stream_icon") @Serializable(with = FlexibleStringSerializer::class) val streamIcon: String? = null,
    @SerialName("category_id") @Serializable(with = FlexibleStringSerializer::class) val categoryId: String? = null,
    @SerialName("epg_channel_id") @Serializable(with = FlexibleStringSerializer::class) val epgChannelId: String? = null,
    @SerialName("container_extension") @Serializable(with = FlexibleStringSerializer::class) val containerExtension: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val added: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val tmdb: String? = null,
    @SerialName("tmdb_id") @Serializable(with = FlexibleStringSerializer::class) val tmdbId: String? = null,
) {
    /**
     * Returns null when either the id or the name is missing. Every other field is optional.
     */
    fun toChannel(kind: RawStreamKind, credentials: XtreamCredentials): Channel? {
        val id = nonEmptyXtreamValue(streamId)?.trim() ?: return null
        val title = nonEmptyXtreamValue(name)?.trim() ?: return null
        // The extension the entry declares takes precedence over the kind's default. For example,
        // a Vod entry with no container_extension gets mp4.
        val ext = nonEmptyXtreamValue(containerExtension)?.trim() ?: kind.defaultExtension
        // For example, a Live entry with id 42 and no extension yields
        // credentials.streamURL("live", "42", "ts"). The EPG id is only empty-checked and is not
        // trimmed, unlike the id and the name.
        return Channel(
            id = id,
            name = title,
            logoURL = resolveXtreamImageURL(streamIcon),
            categoryId = categoryId.orEmpty(),
            streamURL = credentials.streamURL(kind.segment, id, ext),
            epgChannelId = nonEmptyXtreamValue(epgChannelId),
            addedAt = parseXtreamTimestamp(added),
            tmdbId = xtreamTmdbId(tmdb, tmdbId),
        )
    }
}
