package com.sylavia.presentation

import com.sylavia.core.cache.PlaylistDigest
import com.sylavia.core.model.Category
import com.sylavia.core.model.Channel
import com.sylavia.core.model.Series

/**
 * Computes the content hash of a playlist for the given in-memory lists, using the same
 * [PlaylistDigest] hashing as [applyContentHash].
 */
internal fun buildPlaylistHash(
    categories: List<Category>,
    live: List<Channel>,
    vod: List<Channel>,
    series: List<Series>,
): String = PlaylistDigest.contentHash(categories, live, vod, series)
