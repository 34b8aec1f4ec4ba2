package com.sylavia.presentation

import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.network.TMDBClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Loads the Trending and Top rated series rails: the series match index is prepared in
 * parallel with the [TMDBClient.fetchHubLists] call, then both lists are matched against it.
 */
 suspend fun MainViewModel.loadHubRailsSeries(
    client: TMDBClient,
    seriesGroups: List<SeriesGroup>,
) = coroutineScope {
    // The index is built concurrently with the network fetch; if the fetch throws, coroutineScope
    // cancels this job.
    val indexDeferred = async { preparedIndex(seriesMatchIndex, seriesGroups, this@loadHubRailsSeries::matchIndex) }
    val (trending, topRated) = client.fetchHubLists(TMDBClient.HubType.Series)
    // Both rails are matched against the same index instance.
    val index = indexDeferred.await()
    hubTrendingSeries = match(trending, index)
    hubTopRatedSeries = match(topRated, index)
}
