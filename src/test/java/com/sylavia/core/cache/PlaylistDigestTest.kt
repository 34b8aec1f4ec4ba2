/*
 * Pins down PlaylistDigest. accountSignature is equal for equal credentials and changes with the
 * password. contentHash ignores the order of channels but changes when a channel's name changes or
 * when a channel moves to another list argument.
 */
package com.sylavia.core.cache

import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.Category
import com.sylavia.core.model.Channel
import com.sylavia.core.model.ContentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class PlaylistDigestTest {
    @Test
    fun signatureFollowsCredentialsAndHashIgnoresOrder() {
        val a = Account(AccountType.Xtream, "h", 80, "u", "p")
        assertEquals(PlaylistDigest.accountSignature(a), PlaylistDigest.accountSignature(a.copy()))
        assertNotEquals(PlaylistDigest.accountSignature(a), PlaylistDigest.accountSignature(a.copy(password = "q")))

        val cats = listOf(Category("1", "News", ContentType.Live))
        val c1 = Channel("1", "One", null, "1", "http://h/1.ts", null)
        val c2 = Channel("2", "Two", null, "1", "http://h/2.ts", null)
        val hash = PlaylistDigest.contentHash(cats, listOf(c1, c2), emptyList(), emptyList())
        assertEquals(hash, PlaylistDigest.contentHash(cats, listOf(c2, c1), emptyList(), emptyList()))
        assertNotEquals(hash, PlaylistDigest.contentHash(cats, listOf(c1, c2.copy(name = "Deux")), emptyList(), emptyList()))
        // The same two channels split across two argument slots give a different hash, so the
        // lists are not merged before hashing.
        assertNotEquals(hash, PlaylistDigest.contentHash(cats, listOf(c1), listOf(c2), emptyList()))
    }
}
