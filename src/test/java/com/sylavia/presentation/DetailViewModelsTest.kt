/*
 * Builds the detail and player view models the way the screens do, against the local Stubs
 * servers. Each detail test first loads a MainViewModel through main() to get real catalogue
 * groups. It then hands one group to VODDetailViewModel or SeriesDetailViewModel, runs load()
 * blocking, and checks both the display fields and the PlayerRequest the model builds. The player
 * test uses FakeEngine to fix the playback position and record the start point. A CacheManager
 * over a per-test temporary folder carries saved progress from one PlayerViewModel to the next.
 */
package com.sylavia.presentation

import com.sylavia.core.cache.CacheManager
import com.sylavia.core.cache.JvmFileStorage
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.catalog.VODVariant
import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.Channel
import com.sylavia.core.network.createHttpClient
import com.sylavia.core.player.MediaTrack
import com.sylavia.core.player.PlaybackState
import com.sylavia.core.player.PlayerEngine
import com.sylavia.presentation.i18n.DetailError
import com.sylavia.presentation.i18n.StringsEn
import com.sylavia.stubs.Stubs
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Film and series detail, and the player's progress, as the screens build them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DetailViewModelsTest {
    @get:Rule val folder = TemporaryFolder()
    private val stubs = Stubs.start()
    private val http = createHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Lazy because folder.root exists only after the rule has created the folder, which happens
     * after the test instance is constructed.
     */
    private val cache by lazy { CacheManager(JvmFileStorage(folder.root)) }
    /**
     * Host and port come from the stub server's URL, so every request made through this account
     * goes to the local server.
     */
    private val xtream = Url(stubs.iptvUrl).let { Account(AccountType.Xtream, it.host, it.port, "viewer", "tv-pass") }

    /**
     * loadInitialData runs blocking, so the returned model already holds its groups. The last
     * argument fills the slot that MainViewModelTest fills with ProLimits.library(false).
     */
    private fun main(account: Account = xtream) =
        MainViewModel(account, "p1", cache, scope, http, LibrarySyncHooks.None, { "en-US" }, { 5 })
            .also { runBlocking { it.loadInitialData() } }

    /**
     * Cancels work that the view models launched on the shared scope, so it does not outlive the
     * test.
     */
    @After fun tearDown() = scope.cancel()

    @Test
    fun movieDetailHasTmdbCastAndVersions() {
        val group = main().vodGroups.first { it.id == "tmdb:1001" }
        val vm = VODDetailViewModel(group, xtream, "p1", cache, http, { null }, "en-US", emptyList())
        runBlocking { vm.load() }
        assertNull(vm.error)
        assertEquals("The Silent Harbor", vm.displayTitle)
        assertEquals(listOf("Ana Lopez", "Tom Reyes"), vm.displayCast.map { it.name })
        assertEquals("Jon Park", vm.displayDirector)
        assertEquals("1h48", vm.displayDurationText)
        assertEquals("hbr-trailer", vm.displayVideos.first().key)
        assertEquals(listOf("Paper Lanterns", "Glass Meadow"), vm.displayRecommendations.map { it.title })
        assertEquals(setOf("201", "202"), vm.versionOptions.map { it.id }.toSet())
        // The two variants must get two different labels, or the version picker could not tell
        // them apart.
        assertEquals(2, vm.versionLabels(StringsEn).values.toSet().size)
        // Playing offers the other quality of the same film.
        vm.selectedVariant = vm.versionOptions.first { it.id == "202" }
        val request = vm.playRequest("p1")
        assertEquals("202", request.contentId)
        assertEquals(setOf("201", "202"), request.qualityVariants!!.map { it.contentId }.toSet())

        // A film TMDB doesn't know keeps the provider's own details.
        val plain = VODDetailViewModel(main().vodGroups.first { g -> g.variants.any { it.id == "205" } }, xtream, "p1", cache, http, { null }, "en-US", emptyList())
        runBlocking { plain.load() }
        assertEquals(listOf("Action"), plain.displayGenres)
        assertEquals("1h30", plain.displayDurationText)
        assertEquals("2020", plain.displayYear)
    }

    @Test
    fun seriesDetailHasSeasonsAndPlaysAnEpisode() {
        val group = main().seriesGroups.first { it.primary.series.id == "301" }
        val vm = SeriesDetailViewModel(group, xtream, http, { null }, "en-US", emptyList()) { cache.resumePosition(it, "p1") }
        runBlocking { vm.load() }
        assertNull(vm.error)
        assertEquals(listOf(1, 2), vm.seasons)
        // Raw episode titles are passed through episodeDisplayTitle before comparing, so the
        // display form is what is checked.
        assertEquals(listOf("Arrival", "Low Tide", "The Pier"), vm.currentSeasonEpisodes.map { SeriesDetailViewModel.episodeDisplayTitle(it.title) })
        assertEquals("Mia Stone", vm.displayCreator)
        assertEquals("S01–S02", vm.seasonsLabel)
        // Index 1 is the second entry of seasons [1, 2], which is season 2.
        vm.selectedSeasonIndex = 1
        val episode = vm.currentSeasonEpisodes.first()
        // StringsEn is passed to build the request, so any localized text in it is English.
        val request = vm.playRequest(episode, "p1", StringsEn)
        assertEquals("3010201", request.contentId)
        assertEquals("Return", request.title)
        assertEquals("301", request.seriesId)
        assertEquals(5, request.seriesEpisodes!!.size)
        assertTrue(request.streamURL.endsWith("/3010201.mp4"))

        // An M3U account has no series info.
        val m3u = Account(AccountType.M3U, m3uURL = stubs.playlistUrl("viewer", "tv-pass"))
        // Reuses the Xtream-derived group with an M3U account, so load() must refuse on the
        // account type and not on the group.
        val none = SeriesDetailViewModel(group, m3u, http, { null }, "en-US", emptyList()) { null }
        runBlocking { none.load() }
        assertEquals(DetailError.SeriesUnavailableForAccount, none.error)
    }

    @Test
    fun playerSavesProgressAndResumesIt() {
        // A hand-built one-variant film, so this test needs no catalogue or network.
        val channel = Channel("201", "Film", null, "11", "http://x/201.mp4", null)
        val variant = VODVariant("201", channel, null, null)
        val request = PlayerRequest.forMovie(VODGroup("g", "Film", variant, listOf(variant)), variant, "p1")
        // FakeEngine reports 600 seconds as the current position, which stop() saves.
        val first = FakeEngine(position = 600.0)
        var saved = 0
        // A single stop() writes one progress entry and calls the callback once.
        PlayerViewModel(request, first, cache, scope, onWatchProgressChanged = { saved++ }).stop()
        assertEquals(1, saved)
        assertEquals(600.0, cache.loadWatchProgress("p1").single().positionSeconds, 0.0)
        val second = FakeEngine()
        // By the time stop returns, the second model has read the saved 600 seconds and passed it
        // to play as startAtSeconds.
        PlayerViewModel(request, second, cache, scope).stop()
        assertEquals(600.0, second.startedAt!!, 0.0)
        // Without the right to save progress nothing is written.
        PlayerViewModel(request.copy(contentId = "202"), FakeEngine(position = 60.0), cache, scope, canSaveProgress = { false }).stop()
        assertNull(cache.resumePosition("202", "p1"))
    }

    /**
     * PlayerEngine with a fixed position and duration. It records only the startAtSeconds given to
     * play; every other call does nothing.
     */
    private class FakeEngine(val position: Double = 0.0) : PlayerEngine {
        var startedAt: Double? = null
        override val state: PlaybackState = PlaybackState.Idle
        override val currentPositionSeconds get() = position
        override val durationSeconds = 6000.0
        override val audioTracks = emptyList<MediaTrack>()
        override val subtitleTracks = emptyList<MediaTrack>()
        override val selectedAudioTrack: Int? = null
        override val selectedSubtitleTrack: Int? = null
        override val bufferedSeconds: Double? = null
        override fun play(url: String, userAgent: String, startAtSeconds: Double?) { startedAt = startAtSeconds }
        override fun togglePlayPause() {}
        override fun seek(toSeconds: Double) {}
        override fun setVolume(volume: Float) {}
        override fun setPlaybackRate(rate: Float) {}
        override fun selectAudioTrack(id: Int) {}
        override fun selectSubtitleTrack(id: Int) {}
        override fun stop() {}
        override fun release() {}
        override var onStateChange: (PlaybackState) -> Unit = {}
        override var onTracksChange: () -> Unit = {}
        override val isRebuffering = false
    }
}
