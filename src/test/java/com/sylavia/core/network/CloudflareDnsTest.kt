/*
 * Checks that CloudflareDns resolves host names over DNS-over-HTTPS against the stub servers. It
 * also checks that a client built by createHttpClient reaches the IPTV stub by such a name, and
 * that names DoH cannot answer give exactly what the system resolver gives.
 */
package com.sylavia.core.network

import com.sylavia.stubs.Stubs
import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Test

class CloudflareDnsTest {
    /**
     * Started when each test instance is built, before any lookup in the test body runs.
     */
    private val stubs = Stubs.start()

    @Test
    fun hostNamesResolveThroughDohForTheHttpClient() = runBlocking {
        assertEquals(listOf("127.0.0.1"), CloudflareDns.lookup("iptv.sylavia.test").map { it.hostAddress })
        // A name with AAAA records only is asked for both types.
        assertEquals(listOf(InetAddress.getByName("::1")), CloudflareDns.lookup("v6.sylavia.test"))
        // The app's own client reaches the provider by that name.
        XtreamClient("iptv.sylavia.test", URI(stubs.iptvUrl).port, "viewer", "tv-pass", httpClient = createHttpClient()).authenticate()
    }

    @Test
    fun unknownNamesFallBackToTheSystemResolver() {
        val name = InetAddress.getLocalHost().hostName
        // Both lookups are wrapped in runCatching so that failure is compared as well: equal
        // address lists on success, or the same exception class on failure.
        val system = runCatching { Dns.SYSTEM.lookup(name) }
        val resolved = runCatching { CloudflareDns.lookup(name) }
        assertEquals(system.getOrNull(), resolved.getOrNull())
        assertEquals(system.exceptionOrNull()?.javaClass, resolved.exceptionOrNull()?.javaClass)
    }
}
