/*
 * Fetches playlists from the stub IPTV server through M3UParser.fetchAndParse. It checks how the
 * tag attributes land on each channel and how failed fetches map to M3UError values.
 */
package com.sylavia.core.network

import com.sylavia.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class M3UParserFetchTest {
    private val stubs = Stubs.start()

    /**
     * Runs a fetch that must throw M3UException and returns the error it carried; no user agent is
     * passed.
     */
    private fun failure(url: String) =
        assertThrows(M3UException::class.java) { runBlocking { M3UParser.fetchAndParse(url, null, createHttpClient()) } }.error

    @Test
    fun fetchesThePlaylistWithItsAttributes() = runBlocking {
        val channels = M3UParser.fetchAndParse(stubs.playlistUrl("viewer", "tv-pass"), "Tester/1.0", createHttpClient())
        assertEquals(15, channels.size)
        val first = channels.first()
        assertEquals("FR| Info 24 HD", first.name)
        assertEquals("News", first.categoryId)
        assertEquals("info24.fr", first.epgChannelId)
        assertEquals("${stubs.iptvUrl}/images/blue.png", first.logoURL)
        assertEquals("${stubs.iptvUrl}/live/viewer/tv-pass/101.ts", first.streamURL)
        // A channel without a guide id gets a null epgChannelId, not an empty string.
        assertEquals(null, channels.first { it.name == "FR| Cartoon Club" }.epgChannelId)
        // The user agent handed to fetchAndParse is the one the server saw on the request.
        assertEquals("Tester/1.0", stubs.iptv.lastUserAgent)
    }

    @Test
    fun refusesANon200AndAnEmptyList() {
        // Per the test name, a non-200 reply surfaces as HostUnreachable, while a reply with no
        // entries surfaces as MalformedPlaylist.
        assertEquals(M3UError.HostUnreachable, failure(stubs.playlistUrl("viewer", "wrong")))
        assertEquals(M3UError.MalformedPlaylist, failure(stubs.playlistUrl("lapsed", "old-pass")))
    }
}
