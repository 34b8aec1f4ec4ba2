/*
 * Holds five content callbacks as read-only lambda properties; the class itself never invokes
 * them, so all behavior comes from whoever constructs it.
 */
package com.sylavia.tv.ui

import com.sylavia.core.catalog.LiveChannelGroup
import com.sylavia.core.catalog.LiveVariant
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.model.WatchProgress
import com.sylavia.presentation.PlayerRequest

/**
 * playLive accepts a null LiveVariant, so callers may pass a channel group without choosing a
 * variant.
 */
class ContentActions(
    val playLive: (LiveChannelGroup, LiveVariant?) -> Unit,
    val play: (PlayerRequest) -> Unit,
    val openVOD: (VODGroup) -> Unit,
    val openSeries: (SeriesGroup) -> Unit,
    val resume: (WatchProgress) -> Unit,
)
