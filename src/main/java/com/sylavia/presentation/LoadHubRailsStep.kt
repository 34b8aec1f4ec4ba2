package com.sylavia.presentation

import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.network.TMDBClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/// Populate the cinema hub's Trending and Top-rated rails from the TMDB movie
/// hub lists, matched against the VOD groups through the match-index cache.
/// The index is built concurrently with the TMDB fetch.
suspend fun MainViewModel.loadHubRailsStep(client: TMDBClient, groups: List<VODGroup>) {
    // coroutineScope waits for the index job and cancels it if the TMDB fetch throws.
    coroutineScope {
        val index = async { preparedIndex(vodMatchIndex, groups, ::matchIndex) }
        val (trending, topRated) = client.fetchHubLists(TMDBClient.HubType.Movies)
        hubTrendingVOD = match(trending, index.await())
        // A second await returns the same finished index without rebuilding it.
        hubTopRatedVOD = match(topRated, index.await())
    }
}
