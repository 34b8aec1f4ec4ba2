/*
 * Exercises the pure helpers behind the DoH resolver: pulling addresses of one record type out of
 * a JSON answer, taking the smallest TTL among them, and the rule that decides which hosts skip
 * DoH.
 */
package com.sylavia.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DohParsingTest {
    /**
     * The type 5 (CNAME) record holds a name, not an address, so only the two type 1 records
     * count; their TTLs of 120 and 90 give a minimum of 90.
     */
    private val answer = """{"Status":0,"Answer":[{"name":"a.test","type":5,"TTL":30,"data":"b.test."},
        {"name":"b.test","type":1,"TTL":120,"data":"10.0.0.7"},{"name":"b.test","type":1,"TTL":90,"data":"10.0.0.8"}]}"""

    @Test
    fun readsAddressesOfTheRequestedTypeAndTheirMinimumTtl() {
        // Kotlin bytes are signed, so each is masked with 0xff before printing; without it an
        // octet above 127 would print as negative.
        assertEquals(listOf("10.0.0.7", "10.0.0.8"), parseDohAddresses(answer, TYPE_A).map { it.joinToString(".") { b -> (b.toInt() and 0xff).toString() } })
        assertEquals(90L, parseDohMinTtlSeconds(answer, TYPE_A))
        assertTrue(parseDohAddresses(answer, TYPE_AAAA).isEmpty())
        val v6 = """{"Status":0,"Answer":[{"type":28,"TTL":60,"data":"2001:db8::1"}]}"""
        assertEquals(16, parseDohAddresses(v6, TYPE_AAAA).single().size)
        // A nonzero Status empties the result even though a matching record is present.
        assertTrue(parseDohAddresses("""{"Status":3,"Answer":[{"type":1,"TTL":60,"data":"10.0.0.7"}]}""", TYPE_A).isEmpty())
        // With both Status and TTL absent, the result is empty too.
        assertTrue(parseDohAddresses("""{"Answer":[{"type":1,"data":"10.0.0.7"}]}""", TYPE_A).isEmpty())
    }

    @Test
    fun localNamesAndLiteralsBypassDoh() {
        // Empty names, localhost and its subdomains, .local names and IP literals of both families
        // all stay off DoH.
        for (host in listOf("", "localhost", "tv.localhost", "nas.local", "127.0.0.1", "::1")) assertFalse(host, shouldUseCloudflareDoH(host))
        assertTrue(shouldUseCloudflareDoH("provider.example"))
    }
}
