/*
 * Runs SourceTester.test on an Xtream account and an M3U playlist from the stubs and compares the
 * counts it reports. It then checks that an expired Xtream account raises an error instead of
 * returning counts.
 */
package com.sylavia.core.network

import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.stubs.Stubs
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SourceTesterTest {
    private val stubs = Stubs.start()
    private val http = createHttpClient()

    @Test
    fun countsXtreamAndM3USources() = runBlocking {
        val xtream = Account(AccountType.Xtream, "127.0.0.1", URI(stubs.iptvUrl).port, "viewer", "tv-pass")
        // Xtream sources report live, movie and series counts separately.
        assertEquals(SourceTestResult(liveCount = 10, vodCount = 5, seriesCount = 2), SourceTester.test(xtream, "", http))
        val m3u = Account(AccountType.M3U, m3uURL = stubs.playlistUrl("viewer", "tv-pass"))
        // An M3U source yields live channels only, so the VOD and series counts stay zero.
        assertEquals(SourceTestResult(liveCount = 15, vodCount = 0, seriesCount = 0), SourceTester.test(m3u, "", http))
        val expired = xtream.copy(username = "lapsed", password = "old-pass")
        // Expiry surfaces as XtreamException carrying SubscriptionExpired, the same error
        // XtreamClient.authenticate gives.
        val error = assertThrows(XtreamException::class.java) { runBlocking { SourceTester.test(expired, "", http) } }.error
        assertEquals(XtreamError.SubscriptionExpired, error)
    }
}
