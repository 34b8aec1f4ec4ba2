package com.sylavia.presentation

import com.sylavia.core.catalog.LiveChannelGroup
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.model.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

fun buildSearchResults(
    scope: CoroutineScope,
    live: Pair<List<Channel>, List<String>>,
    movie: Pair<List<VODGroup>, List<String>>,
    series: Pair<List<SeriesGroup>, List<String>>,
    sport: Pair<List<LiveChannelGroup>, List<String>>,
    h: String,
): GlobalSearchResults = GlobalSearchResults(
    firstMatches(scope, h, live),
    firstMatches(scope, h, movie),
    firstMatches(scope, h, series),
    firstMatches(scope, h, sport),
)

private fun <T> firstMatches(
    scope: CoroutineScope,
    h: String,
    pair: Pair<List<T>, List<String>>,
): List<T> {
    val items = pair.first
    // hay[i] is the search text for items[i], so hay must be at least as long as items.
    val hay = pair.second
    // Each category keeps at most 60 matches, in list order.
    val maxResults = 60
    val out = ArrayList<T>(maxResults)
    for (i in items.indices) {
        // A cancelled search stops here with CancellationException instead of finishing the scan.
        scope.ensureActive()
        // contains is case-sensitive, so h must be in the same form as hay.
        if (hay[i].contains(h)) {
            out.add(items[i])
            if (out.size >= maxResults) break
        }
    }
    return out
}
