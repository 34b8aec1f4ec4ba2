package com.sylavia.tv

import android.content.Intent
import com.sylavia.presentation.i18n.AppLanguage
import com.sylavia.presentation.i18n.strings
import com.sylavia.stubs.readData
import java.io.File
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The screen jobs of the player, the settings page and the update card, each run from the app's start against the stubs. */
class PlayerSettingsJobsTest : TvJobs() {
    /** The seconds of the HUD's "m:ss / m:ss" clock. */
    private fun position(): Int = tv.texts().firstNotNullOf { Regex("""^(\d+):(\d\d) / 0:30$""").find(it) }
        .destructured.let { (m, sec) -> m.toInt() * 60 + sec.toInt() }

    /** Player: a movie plays with its HUD; skip forward seeks 10 s on; the speed changes; the tracks panel opens. */
    @Test
    fun moviePlaysWithHudSeekSpeedAndTracks() {
        toMainScreen()
        // Movies, the third title (Paper Lanterns), its detail's Play.
        keys("DOWN,OK")
        assertTrue(await { tv.focused() == "FR| Le Dernier Train (2020)" })
        keys("DOWN,DOWN")
        assertTrue(await { tv.focused() == "Paper Lanterns (2018)" })
        keys("OK")
        assertTrue(await { tv.focused()?.trim() == s.play })
        keys("OK")
        assertTrue(await { tv.texts().any { it.endsWith(" / 0:30") } })
        assertTrue("Paper Lanterns (2018)" in tv.texts())
        // Paused, then Right with nothing selected skips 10 s forward.
        keys("MEDIA_PAUSE")
        val before = position()
        keys("RIGHT")
        assertEquals(before + 10, position())
        // Timeline, the bottom row's Speed pill, its panel: one step down from 1× is 1.25×.
        keys("DOWN,DOWN,OK,DOWN,OK")
        assertTrue("${s.playbackSpeed} 1.25×" in tv.texts())
        // Menu opens the tracks panel: audio, subtitles and picture choices.
        keys("MENU")
        val panel = tv.texts()
        assertTrue(panel.toString(), s.subtitlesMenu(s.none) in panel && s.aspectMenu(s.aspectAuto) in panel && s.aspectFill in panel)
        // Back closes the panel, then the HUD, then the player: the interface has the focus again.
        keys("BACK,BACK,BACK")
        assertTrue(await { !tv.focused().isNullOrBlank() })
    }

    /** Sources in Settings: the test shows the provider's counts, the edit is stored, a second source is a Pro feature; with Pro one is added, activated and deleted. */
    @Test
    fun sourcesAreTestedEditedAddedWithProActivatedAndDeleted() {
        toMainScreen()
        openSettings()
        // The source row's Test button (Add, then Edit, then left).
        keys("DOWN,DOWN,LEFT,OK")
        val catalogue = readData("catalogue.json")
        val (live, vod, series) = listOf("live", "vod", "series").map { catalogue[it]!!.jsonArray.size.toString() }
        assertTrue(tv.awaitText(s.testResultXtream(live, vod, series)))
        // Edit: the name field gets "Home" in front; Sign in saves the source.
        keys("RIGHT,OK,OK,text:Home,DOWN,DOWN,DOWN,DOWN,DOWN,DOWN,OK")
        assertTrue(await { env.accountStore.loadSources().single().name.startsWith("Home127.0.0.1") })
        // Back on the main screen the update card is offered again: put off. Then Settings' Add: this free
        // user already has a source, so the Pro card comes up instead of the editor.
        assertTrue(tv.awaitText(s.updateAvailableTitle))
        keys("BACK")
        openSettings()
        keys("DOWN,OK")
        assertTrue(tv.awaitText(s.proReasonSources))
        // Signed in with Pro (Settings left first), Add opens the editor: an M3U playlist, Sign in. The new
        // source is active; the main screen comes back with its channels and the update card, put off.
        keys("BACK,BACK")
        signInPro("sources@example.com")
        openSettings()
        keys("DOWN,OK,DOWN,RIGHT,OK,DOWN,OK,text:${stubs.playlistUrl("viewer", "tv-pass")},DOWN,DOWN,OK")
        assertTrue(tv.awaitText(s.itemCount(14)) && tv.awaitText(s.updateAvailableTitle))
        val (home, playlist) = env.accountStore.loadSources()
        assertEquals(playlist.id, env.accountStore.loadActiveSourceId())
        // The Home row's Activate: the Xtream source is active again, its 9 channels shown.
        keys("BACK")
        openSettings()
        keys("DOWN,DOWN,LEFT,LEFT,OK")
        assertTrue(tv.awaitText(s.itemCount(9)))
        assertEquals(home.id, env.accountStore.loadActiveSourceId())
        // The Home row's Delete: gone here and from the account (the sign-in synced it), the playlist active.
        assertTrue(tv.awaitText(s.updateAvailableTitle))
        keys("BACK")
        openSettings()
        keys("DOWN,DOWN,OK")
        val uid = stubs.supabase.userIdByEmail("sources@example.com")!!
        assertTrue(await { stubs.supabase.rowsOf("iptv_sources", uid).isEmpty() })
        assertEquals(listOf(playlist.id), env.accountStore.loadSources().map { it.id })
        assertTrue(tv.awaitText(s.itemCount(14)))
    }

    /** Update card: Download fetches the stub's APK, checks its size and SHA-256, and Install starts the installer. */
    @Test
    fun updateIsDownloadedVerifiedAndInstalled() {
        addXtreamSource()
        createFirstProfile()
        assertTrue(tv.awaitText(s.updateAvailableText("0.2.0")))
        assertTrue(await { tv.focused() == s.downloadUpdate })
        // Download (focused), then, once the file is checked, Install; the user has allowed installs from this app.
        keys("OK")
        assertTrue("${env.updater.state}", tv.awaitText(s.updateReadyTitle))
        val app = tv.activity.application
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        keys("OK")
        // Only a file whose size and SHA-256 match the feed is kept under its name.
        val apk = File(app.cacheDir, "updates/sylavia-tv-0.2.0.apk")
        assertTrue(apk.readBytes().contentEquals(File("stubs/data/updates/sylavia-tv-0.2.0.apk").readBytes()))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.sylavia.tv.updates", install.data!!.authority)
    }

    /** Interface language: French picked in Settings turns the screen's texts French and is stored. */
    @Test
    fun interfaceLanguageSwitchesAndIsStored() {
        toMainScreen()
        openSettings()
        // The language picker (below the User-Agent Save), its menu: Automatic, then Français.
        keys("DOWN,DOWN,DOWN,DOWN,OK")
        keys("DOWN,OK")
        val fr = AppLanguage.French.strings()
        assertTrue(tv.awaitText(fr.languageTitle))
        assertTrue(fr.sourcesTitle in tv.texts() && s.sourcesTitle !in tv.texts())
        assertEquals("fr", env.cacheManager.loadAppLanguage())
    }

    /** User-Agent: the typed agent is stored and sent with the provider's requests. */
    @Test
    fun userAgentIsStoredAndSent() {
        toMainScreen()
        openSettings()
        // The field (left of Save), typed in, then Save; then the source's Test sends requests.
        keys("DOWN,DOWN,DOWN,LEFT,OK,text:Remote/7.1,DOWN,RIGHT,OK")
        assertEquals("Remote/7.1", env.cacheManager.loadUserAgent())
        keys("UP,LEFT,OK")
        assertTrue(await { stubs.iptv.recentRequests.any { it == "/player_api.php" to "Remote/7.1" } })
    }
}
