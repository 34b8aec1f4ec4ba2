package com.sylavia.presentation

import com.sylavia.core.cache.PlaylistCache
import com.sylavia.core.cache.PlaylistDigest

/**
 * Computes the content hash of [playlist] from its categories, live channels, VOD channels and series.
 */
internal fun applyContentHash(playlist: PlaylistCache): String =
    PlaylistDigest.contentHash(
        playlist.categories,
        playlist.liveChannels,
        playlist.vodChannels,
        playlist.series,
    )
