package com.sylavia.presentation

import com.sylavia.core.cache.DerivedCatalog
import com.sylavia.core.cache.PlaylistCache
import com.sylavia.core.catalog.LiveChannelGroup
import com.sylavia.core.catalog.LiveChannelGrouper

/**
 * Groups the live channels of [derived] by the categories of [playlist] using [LiveChannelGrouper.group].
 */
internal fun applyGroups(
    derived: DerivedCatalog,
    playlist: PlaylistCache,
): List<LiveChannelGroup> = LiveChannelGrouper.group(derived.liveChannels, playlist.categories)
