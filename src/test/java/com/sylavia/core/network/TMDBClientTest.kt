/*
 * Drives TMDBClient against the stub metadata server. It covers movie and show details with
 * credits, videos and recommendations, lookups by IMDb id and by search text, and the two hub
 * lists. It also covers the errors for unknown ids, searches and keys.
 */
package com.sylavia.core.network

import com.sylavia.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TMDBClientTest {
    private val stubs = Stubs.start()
    /**
     * Uses the app's configured key, which the stub accepts; a different key is refused in
     * unknownIdsAndKeysFail.
     */
    private val tmdb = TMDBClient(TMDBConfig.API_KEY, createHttpClient())

    @Test
    fun movieDetailsCarryCreditsVideosAndRecommendations() = runBlocking {
        val movie = tmdb.fetchMovieDetails(1001)
        assertEquals("The Silent Harbor", movie.title)
        // Image paths become full URLs on the stub base with a size segment: w500 for posters and
        // w185 for profile pictures.
        assertEquals("${stubs.tmdbUrl}/t/p/w500/red.png", movie.posterURL)
        assertEquals(108, movie.runtimeMinutes)
        assertEquals("Jon Park", movie.director)
        assertEquals(listOf("Ana Lopez", "Tom Reyes"), movie.cast.map { it.name })
        assertEquals("${stubs.tmdbUrl}/t/p/w185/orange.png", movie.cast[0].profileURL)
        // YouTube only, trailers first.
        assertEquals(listOf("hbr-trailer", "hbr-clip"), movie.videos.map { it.key })
        assertEquals(listOf("Paper Lanterns", "Glass Meadow"), movie.recommendations.map { it.title })
        // Several credited directors are joined with ", ".
        assertEquals("Paul Veyne, Ada Roy", tmdb.fetchMovieDetails(1003).director)
    }

    @Test
    fun tvDetailsByIdImdbAndSearch() = runBlocking {
        val show = tmdb.fetchTVDetails(2001)
        assertEquals("Harbor Lights", show.title)
        assertEquals("Mia Stone", show.creator)
        assertEquals(45, show.episodeRuntimeMinutes)
        assertEquals(listOf("Lena Ford", "Omar Diaz"), show.cast.map { it.name })
        assertEquals(listOf("Cold Orbit"), show.recommendations.map { it.title })
        assertEquals("Flatmates", tmdb.fetchTVDetailsByImdbId("tt9002002").title)
        // A partial title is enough: searchTVDetails returns a single show, not a list.
        assertEquals("Flatmates", tmdb.searchTVDetails("flatm").title)
        assertEquals("Night Runner", tmdb.fetchMovieDetailsByImdbId("tt9001002").title)
    }

    @Test
    fun hubListsFollowTrendingAndRating() = runBlocking {
        val (trending, topRated) = tmdb.fetchHubLists(TMDBClient.HubType.Movies)
        // The same four movies come back in a different order in each list, so each list keeps the
        // order the server gives it.
        assertEquals(listOf(1002, 1001, 1004, 1003), trending.map { it.id })
        assertEquals(listOf(1004, 1003, 1001, 1002), topRated.map { it.id })
        // For series, only the second element of the pair (the top-rated list) is checked.
        assertEquals(listOf(2003, 2001, 2002), tmdb.fetchHubLists(TMDBClient.HubType.Series).second.map { it.id })
    }

    @Test
    fun unknownIdsAndKeysFail() {
        // Runs a suspending call inside assertThrows and returns the TMDBError it carried.
        fun failure(block: suspend () -> Unit) = assertThrows(TMDBException::class.java) { runBlocking { block() } }.error
        assertEquals(TMDBError.NotFound, failure { tmdb.fetchMovieDetails(4242) })
        assertEquals(TMDBError.NotFound, failure { tmdb.fetchMovieDetailsByImdbId("tt0000000") })
        assertEquals(TMDBError.NotFound, failure { tmdb.searchTVDetails("no such show") })
        // A rejected key surfaces as RequestFailed, not NotFound.
        assertEquals(TMDBError.RequestFailed, failure { TMDBClient("other-key", createHttpClient()).fetchTrendingTV() })
    }
}
