package com.sylavia.tv

import com.sylavia.core.model.AccountType
import com.sylavia.stubs.readData
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The screen jobs of browsing, each run from the app's start against the stubs with remote keys and typed text. */
class TvJobsTest : TvJobs() {
    /** A failed test may leave the player open, which would take the next test's keys. */
    @After
    fun leavePlayer() = repeat(3) { if (s.playerOptions in tv.texts()) keys("BACK") }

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
        // Now and next: two running titles of the channel's guide, which the stub lays round the clock in turn (the last then the first).
        val guide = readData("catalogue.json")["epg"]!!.jsonObject["info24.fr"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertTrue(cell, (guide + guide.first()).zipWithNext().any { (now, next) -> cell.endsWith("$now ${s.nextProgram(next)}") })
        // OK plays the group's first stream.
        keys("OK")
        assertTrue(tv.awaitText(s.playerOptions))
        assertTrue(stubs.iptv.recentRequests.any { it.first == "/live/viewer/tv-pass/101.ts" })
        keys("BACK,BACK,BACK")
    }

    /** Movies: a detail played and left after a second, then resumed from Continue watching (Pro saves progress). */
    @Test
    fun movieProgressResumesFromContinueWatching() {
        toMainScreen()
        signInPro("resume@example.com")
        // Movies, the fourth title of Recently added (The Silent Harbor), its detail from the stubs.
        keys("DOWN,OK")
        assertTrue(tv.awaitText(s.recentlyAddedMovies))
        focusOn("FR| Le Dernier Train (2020)")
        keys("RIGHT,RIGHT,RIGHT,OK")
        assertTrue(tv.awaitText("A harbour pilot finds a ship that is not on any register."))
        toDetailPlay()
        // Play, pause once a second has played, leave the player: the position is stored.
        keys("OK")
        assertTrue(tv.awaitText("0:01 / 0:30"))
        keys("MEDIA_PAUSE,BACK")
        val saved = env.cacheManager.resumePosition("201", profileId)
        assertTrue("$saved", saved != null && saved >= 1.0 && saved < 5.0)
        // Detail closed, up to Continue watching: the movie is listed; OK opens it, Play starts at the saved second.
        keys("BACK,UP,UP,UP,OK")
        assertTrue(tv.awaitText(s.itemCount(1)))
        focusOn("The Silent Harbor")
        keys("OK")
        toDetailPlay()
        keys("OK")
        assertTrue(await { tv.texts().any { it.endsWith(" / 0:30") } })
        assertNotEquals("0:00 / 0:30", tv.texts().first { it.endsWith(" / 0:30") })
        keys("MEDIA_PAUSE,BACK,BACK")
    }

    /** Series: a detail's first episode played, then the next one with the remote's next key. */
    @Test
    fun seriesEpisodeThenTheNext() {
        toMainScreen()
        // Series, the first title of Recently added (Flatmates), its detail: Play is the first episode.
        keys("DOWN,DOWN,OK")
        assertTrue(tv.awaitText(s.recentlyAddedSeries))
        focusOn("Flatmates")
        keys("OK")
        assertTrue(tv.awaitText("Four strangers share one flat and one fridge."))
        toDetailPlay()
        keys("OK")
        assertTrue(await { playing("Flatmates Moving In", "3020101") })
        // The remote's next key: the second episode (House Rules) plays in the same player.
        keys("MEDIA_NEXT")
        assertTrue(await { playing("Flatmates House Rules", "3020102") })
        keys("MEDIA_PAUSE,BACK,BACK")
    }

    /**
     * Content-language filter: the top bar's menu offers the languages found in the catalogue. The
     * tag parser's tables are blank in this code, so none is found: only "All languages", which
     * keeps every channel.
     */
    @Test
    fun languageMenuOffersAllLanguages() {
        toMainScreen()
        assertTrue(tv.awaitText(s.itemCount(9)))
        // Into the grid, up to the top bar, right to the language button: OK opens its menu.
        keys("RIGHT,RIGHT,UP,RIGHT,OK")
        assertEquals(2, tv.texts().count { it == s.allLanguages })
        // OK on its only row closes it, with no filter set.
        keys("OK")
        assertEquals(1, tv.texts().count { it == s.allLanguages })
        assertTrue(s.itemCount(9) in tv.texts())
    }

    /** Search: the top-bar button opens it; typed text finds channels, movies and series; a series result opens its detail. */
    @Test
    fun searchFindsChannelsMoviesSeriesAndOpensOne() {
        toMainScreen()
        // Into the grid, up to the top bar's Search, OK opens the overlay, OK edits its field.
        keys("RIGHT,RIGHT,UP,OK,OK,text:ar")
        assertTrue(tv.awaitText("Harbor Lights"))
        val shown = tv.texts()
        assertTrue(shown.toString(), listOf(s.channels.uppercase(), "FR| Cartoon Club", "The Silent Harbor (2019)").all { it in shown })
        assertTrue("Night Runner (2021)" !in shown)
        // Down through the results to the series, OK: its detail.
        keys("DOWN,DOWN,DOWN,DOWN")
        assertTrue(tv.focused()!!, tv.focused()!!.startsWith("Harbor Lights"))
        keys("OK")
        assertTrue(tv.awaitText("Two detectives work the night shift of a port town."))
        keys("BACK")
    }

    /** Favourites up to the free limit from the content menu (OK held), the sixth leads to the Pro card; watch later from a detail. */
    @Test
    fun favouritesStopAtTheFreeLimitAndWatchLaterLists() {
        toMainScreen()
        // Channels 1 to 6 of All channels (4 columns): OK held opens the menu, Add to favorites.
        for (i in 0 until 6) keys("RIGHT,RIGHT" + ",DOWN".repeat(i / 4) + ",RIGHT".repeat(i % 4) + ",hold:OK,DOWN,OK")
        assertTrue(tv.awaitText(s.proReasonFavorites))
        assertEquals(5, env.cacheManager.loadFavoriteIds(profileId).size)
        // Pro card closed; up to Favorites: the five channels.
        keys("BACK,UP,UP,UP,OK")
        assertTrue(tv.awaitText(s.itemCount(5)))
        assertTrue("FR| Sport Max HD" in tv.texts())
        // Back to the sidebar, Movies, its first title's detail, Watch later; the Watch later page lists it.
        keys("LEFT,DOWN,DOWN,DOWN,DOWN,OK")
        focusOn("FR| Le Dernier Train (2020)")
        keys("OK")
        toDetailPlay()
        keys("RIGHT,RIGHT,OK")
        assertTrue(tv.awaitText(s.inWatchLater))
        keys("BACK,UP,UP,OK")
        assertTrue(tv.awaitText("FR| Le Dernier Train (2020)"))
        assertEquals(setOf("205"), env.cacheManager.loadWatchLaterIds(profileId))
    }

    /** Profiles: a second one asks a free user for Pro; with Pro one is created, switched to, renamed and deleted. */
    @Test
    fun profilesAskForProThenSwitchEditDelete() {
        toMainScreen()
        val switcher = "RIGHT,RIGHT,UP,RIGHT,RIGHT,RIGHT,RIGHT,RIGHT,OK,OK"
        // Profile card, Switch profile, Add: the Pro card.
        keys("$switcher,RIGHT,RIGHT,OK")
        assertTrue(tv.awaitText(s.proReasonProfiles))
        keys("BACK")
        signInPro("profiles@example.com")
        // Add, name Sam, Create profile; back in the switcher, Sam's tile switches to it.
        keys("$switcher,RIGHT,RIGHT,OK,DOWN,OK,text:Sam,DOWN,DOWN,DOWN,OK")
        assertTrue(await { env.profileCoordinator.profiles.size == 2 })
        keys("RIGHT,RIGHT,OK")
        assertTrue(await { env.profileCoordinator.activeProfile?.name == "Sam" })
        // Sam's main screen brings the update card up again: put off.
        assertTrue(tv.awaitText(s.updateAvailableTitle))
        keys("BACK")
        // Sam's Edit: the name becomes Samuel, Save.
        keys("$switcher,RIGHT,RIGHT,RIGHT,OK,DOWN,OK,MOVE_END,text:uel,DOWN,DOWN,DOWN,OK")
        assertTrue(await { env.profileCoordinator.activeProfile?.name == "Samuel" })
        // Back in the switcher, Sam's Edit again, Delete this profile, then down to its Delete: Alex is left.
        keys("RIGHT,RIGHT,RIGHT,OK,DOWN,DOWN,DOWN,DOWN,OK,DOWN,DOWN,DOWN,DOWN,OK")
        assertTrue(await { env.profileCoordinator.profiles.map { it.name } == listOf("Alex") })
    }

    /** The player's HUD shows [title] and the stub served the episode [id]'s stream. */
    private fun playing(title: String, id: String) =
        tv.focused()?.startsWith(title) == true && stubs.iptv.recentRequests.any { it.first == "/series/viewer/tv-pass/$id.mp4" }

    /** Moves right until [title] has focus, as a viewer does when focus stayed in the sidebar. */
    private fun focusOn(title: String) {
        repeat(3) { if (tv.focused()?.startsWith(title) != true) keys("RIGHT") }
        assertTrue("${tv.focused()}", tv.focused()!!.startsWith(title))
    }

    /** Focus to the open detail's Play where it stayed in the sidebar: right into the detail, up to the top bar, down. */
    private fun toDetailPlay() {
        if (!await(3_000) { tv.focused() == s.play }) {
            repeat(2) { if (tv.focused() != "‹") keys("RIGHT") }
            keys("UP,DOWN")
        }
        assertEquals(s.play, tv.focused())
    }
}
