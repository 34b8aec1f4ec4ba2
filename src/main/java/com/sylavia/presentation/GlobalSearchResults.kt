/*
 * Holds one search's matches by kind: live channels, film groups, series groups and live groups
 * matched by name. Each defaults to empty, so a partial result needs only the kinds found.
 */
package com.sylavia.presentation

import com.sylavia.core.catalog.LiveChannelGroup
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.model.Channel

data class GlobalSearchResults(
    val live: List<Channel> = emptyList(),
    val vod: List<VODGroup> = emptyList(),
    val series: List<SeriesGroup> = emptyList(),
    /** Live bouquets matching the query by group name. */
    val liveGroups: List<LiveChannelGroup> = emptyList(),
) {
    val isEmpty: Boolean get() = live.isEmpty() && vod.isEmpty() && series.isEmpty()
}
