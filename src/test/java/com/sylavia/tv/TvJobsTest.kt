package com.sylavia.tv

import com.sylavia.core.model.AccountType
import com.sylavia.stubs.readData
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The screen jobs of browsing, each run from the app's start against the stubs with remote keys and typed text. */
class TvJobsTest : TvJobs() {
    @Test
    fun m3uSourceLoadsItsChannels() {
        assertTrue(tv.awaitText(s.m3uPlaylist))
        // M3U tab, playlist URL, Sign in.
        keys("DOWN,RIGHT,OK,DOWN,OK,text:${stubs.playlistUrl("viewer", "tv-pass")},DOWN,DOWN,OK")
        assertTrue(tv.awaitText(s.createProfile))
        val account = env.accountStore.loadActiveAccount()!!
        assertEquals(AccountType.M3U, account.type)
        firstProfile()
        // Every entry of the playlist is a channel: 10 live streams in 9 groups, and 5 movies.
        assertTrue(tv.awaitText(s.itemCount(14)))
        assertTrue("The Silent Harbor (2019) 4K" in tv.texts())
    }

    @Test
    fun liveCategoryGroupsVariantsWithNowNextAndPlays() {
        toMainScreen()
        // Category News, then its first channel: the two "FR| Info 24 HD" streams are one group.
        keys("RIGHT,DOWN,OK")
        assertTrue(tv.awaitText(s.itemCount(4)))
        val cell = tv.focused()!!
        assertTrue(cell, cell.startsWith("FR| Info 24 HD News · ${s.qualityCount(2)}"))
        // Now and next: two running titles of the channel's guide, which the stub lays around the current time.
        val guide = readData("catalogue.json")["epg"]!!.jsonObject["info24.fr"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertTrue(cell, guide.zipWithNext().any { (now, next) -> cell.endsWith("$now ${s.nextProgram(next)}") })
        // OK plays the group's first stream.
        keys("OK")
        assertTrue(tv.awaitText(s.playerOptions))
        assertTrue(stubs.iptv.recentRequests.any { it.first == "/live/viewer/tv-pass/101.ts" })
        keys("BACK,BACK,BACK")
    }
}
