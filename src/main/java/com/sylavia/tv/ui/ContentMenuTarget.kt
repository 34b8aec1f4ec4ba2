package com.sylavia.tv.ui

import com.sylavia.core.catalog.LiveChannelGroup
import com.sylavia.core.catalog.LiveVariant
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.model.WatchProgress

/** What a content menu acts on: a VOD, series or live group (with its shown variant), or a watch-progress entry. */
sealed interface ContentMenuTarget {
    /**
     * Data classes give value equality: targets over equal groups compare equal.
     */
    data class Vod(val group: VODGroup) : ContentMenuTarget
    data class Series(val group: SeriesGroup) : ContentMenuTarget
    /**
     * shown is the variant on screen, kept beside the group so the menu acts on it.
     */
    data class Live(val group: LiveChannelGroup, val shown: LiveVariant) : ContentMenuTarget
    data class Progress(val item: WatchProgress) : ContentMenuTarget
}
