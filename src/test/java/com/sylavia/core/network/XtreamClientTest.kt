/*
 * Runs XtreamClient against the stub IPTV server. It covers authentication outcomes, category and
 * stream lists with built playback URLs, VOD and series info, and the short guide. Every client
 * sends a fixed user agent, so the server's record of that header can be checked.
 */
package com.sylavia.core.network

import com.sylavia.stubs.Stubs
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class XtreamClientTest {
    private val stubs = Stubs.start()
    private val port = URI(stubs.iptvUrl).port

    /**
     * The defaults are the account the stub accepts; other pairs drive the error cases.
     */
    private fun client(user: String = "viewer", pass: String = "tv-pass") =
        XtreamClient("127.0.0.1", port, user, pass, userAgent = "Tester/1.0", httpClient = createHttpClient())

    /**
     * Runs a suspending call that must fail and returns the XtreamError it carried.
     */
    private fun failure(block: suspend () -> Unit) =
        assertThrows(XtreamException::class.java) { runBlocking { block() } }.error

    @Test
    fun authenticateChecksCredentialsAndExpiry() = runBlocking {
        client().authenticate()
        // A wrong password and an expired account are told apart as InvalidCredentials and
        // SubscriptionExpired.
        assertEquals(XtreamError.InvalidCredentials, failure { client(pass = "wrong").authenticate() })
        assertEquals(XtreamError.SubscriptionExpired, failure { client("lapsed", "old-pass").authenticate() })
    }

    @Test
    fun categoriesAndStreamsCarryTheUserAgent() = runBlocking {
        val xtream = client()
        assertEquals(listOf("News", "Sports", "Kids"), xtream.fetchLiveCategories().map { it.name })
        // Filtering by category id returns only that category's streams, in server order.
        val sports = xtream.fetchLiveStreams(categoryId = "2")
        assertEquals(listOf("111", "112", "113"), sports.map { it.id })
        // A live URL is the client's own host and port, then /live/, user, password and the stream
        // id with .ts.
        assertEquals("http://127.0.0.1:$port/live/viewer/tv-pass/111.ts", sports[0].streamURL)
        assertEquals("Tester/1.0", stubs.iptv.lastUserAgent)
        val movies = xtream.fetchVODStreams()
        // Movie entries carry their TMDB id as a string.
        assertEquals("1001", movies.first { it.id == "202" }.tmdbId)
        // Movie URLs use /movie/ and the entry's own container extension.
        assertTrue(movies.first { it.id == "202" }.streamURL.endsWith("/movie/viewer/tv-pass/202.mkv"))
        assertEquals(listOf("Harbor Lights"), xtream.fetchSeries(categoryId = "20").map { it.name })
    }

    @Test
    fun vodInfoResolvesRelativeImagesOnTheTmdbBase() = runBlocking {
        val info = client().fetchVODInfo("201")
        assertEquals("Jon Park", info.director)
        // 6480 seconds is 108 minutes.
        assertEquals(6480, info.durationSeconds)
        // A relative cover path is resolved on the TMDB image base at the original size.
        assertEquals("${stubs.tmdbUrl}/t/p/original/red.png", info.coverURL)
        assertEquals("tt9001001", info.imdbId)
    }

    @Test
    fun seriesInfoListsEpisodesWithStreamUrls() = runBlocking {
        val (details, episodes) = client().fetchSeriesInfo("301")
        assertEquals("2001", details.tmdbId)
        assertEquals(5, episodes.size)
        val s2e1 = episodes.first { it.season == 2 && it.episodeNumber == 1 }
        // Episode URLs use /series/ with the episode's own id and extension, not the series id
        // 301.
        assertEquals("http://127.0.0.1:$port/series/viewer/tv-pass/3010201.mp4", s2e1.streamURL)
    }

    @Test
    fun shortEpgGivesNowAndNext() = runBlocking {
        // fetchShortEPG returns the current programme paired with the next one.
        val (now, next) = client().fetchShortEPG("101")
        val at = Clock.System.now()
        // The current programme must contain the present instant, with the start inclusive and the
        // end exclusive.
        assertTrue(now.start <= at && at < now.end)
        assertEquals(now.end, next.start)
        // Titles arrive decoded; a trailing "=" would mean base64 padding was left in place.
        assertTrue(next.title.isNotBlank() && !next.title.endsWith("="))
    }
}
