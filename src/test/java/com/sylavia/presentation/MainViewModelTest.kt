/*
 * Runs MainViewModel, built as the app builds it, against the Stubs IPTV and TMDB servers, with a
 * CacheManager over a temporary folder. model builds a view model, and loaded also runs
 * loadInitialData blocking. cache() makes a new CacheManager over the same folder on each call, so
 * tests read back through a fresh instance. The hooks object appends each sync push to pushes as a
 * string, and tests check that list to see what was sent and in what order. The tests cover
 * catalogue grouping, M3U loading and refusal, offline reuse of the caches, the short EPG, search,
 * the favourites limit, hub rails and continue watching.
 */
package com.sylavia.presentation

import com.sylavia.core.cache.CacheManager
import com.sylavia.core.cache.JvmFileStorage
import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.ContentType
import com.sylavia.core.model.ProLimits
import com.sylavia.core.model.WatchProgress
import com.sylavia.core.network.createHttpClient
import com.sylavia.stubs.Stubs
import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The main screen's jobs through MainViewModel as the app builds it, against the IPTV and TMDB stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainViewModelTest {
    @get:Rule val folder = TemporaryFolder()
    private val stubs = Stubs.start()
    private val http = createHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Entries read "fav <id> <bool>", "later <id> <bool>" or "delete <id>" and are appended in
     * call order, so pushes.last() is the newest push.
     */
    private val pushes = mutableListOf<String>()
    private val hooks = object : LibrarySyncHooks {
        override fun pushFavorite(contentId: String, isFavorite: Boolean, profileId: String) { pushes += "fav $contentId $isFavorite" }
        override fun pushWatchLater(contentId: String, isWatchLater: Boolean, profileId: String) { pushes += "later $contentId $isWatchLater" }
        override fun deleteWatchProgress(id: String, profileId: String) { pushes += "delete $id" }
    }

    private val xtream = Url(stubs.iptvUrl).let { Account(AccountType.Xtream, it.host, it.port, "viewer", "tv-pass") }

    /**
     * A new instance on each call, but always over the same folder, so what one instance writes
     * another can read.
     */
    private fun cache() = CacheManager(JvmFileStorage(folder.root))

    /**
     * ProLimits.library(false) sets the library limit; the favourites test shows that it allows
     * five entries.
     */
    private fun model(account: Account = xtream, client: HttpClient = http) =
        MainViewModel(account, "p1", cache(), scope, client, hooks, { "en-US" }, { ProLimits.library(false) })

    private fun loaded(account: Account = xtream) = model(account).also { runBlocking { it.loadInitialData() } }

    @After fun tearDown() = scope.cancel()

    @Test
    fun xtreamCatalogueLoadsGroupsAndCategories() {
        val vm = loaded()
        assertTrue(vm.hasLoadedContent)
        assertNull(vm.error)
        // After a complete load, loadingProgress sits at exactly 1.0.
        assertEquals(1.0, vm.loadingProgress, 0.0)
        // Three live categories out of seven across all content types.
        assertEquals(listOf("1", "2", "3"), vm.filteredCategories(ContentType.Live).map { it.id })
        assertEquals(7, vm.categories.size)
        // Every live channel stands in one group with its variants (names folding to one key share a group).
        assertEquals((101..105).map(Int::toString), vm.filteredLiveGroups("1").flatMap { g -> g.variants.map { it.channel.id } }.sorted())
        // The group holding 101 holds exactly 101 and 105, in that order.
        assertEquals(listOf("101", "105"), vm.liveGroups.single { g -> g.variants.any { it.channel.id == "101" } }.variants.map { it.channel.id })
        assertTrue(vm.filteredLiveGroups("2").all { g -> g.variants.any { it.channel.categoryId == "2" } })
        // Two copies of a film with the same TMDB id are one group.
        val harbor = vm.vodGroups.single { g -> g.variants.any { it.channel.id == "201" } }
        assertEquals(setOf("201", "202"), harbor.variants.map { it.id }.toSet())
        // Four film groups, with 201 and 202 counted as one.
        assertEquals(4, vm.vodGroups.size)
        assertEquals(listOf("301", "302"), vm.seriesGroups.map { it.primary.series.id })
        // Recently added: newest first.
        assertEquals("205", vm.recentVODGroups.first().primary.channel.id)
        // Series are ordered the same way as films, newest first.
        assertEquals("302", vm.recentSeriesGroups.first().primary.series.id)
    }

    @Test
    fun m3uCatalogueLoadsItsChannels() {
        val vm = loaded(Account(AccountType.M3U, m3uURL = stubs.playlistUrl("viewer", "tv-pass")))
        assertNull(vm.error)
        assertTrue(vm.liveGroups.isNotEmpty())
        assertTrue(vm.categories.all { it.type == ContentType.Live })
        assertTrue(vm.vodGroups.isEmpty())
        // Wrong credentials: the playlist can't be read, and the error is shown.
        val refused = loaded(Account(AccountType.M3U, m3uURL = stubs.playlistUrl("viewer", "wrong")))
        assertFalse(refused.hasLoadedContent)
        assertNotNull(refused.error)
    }

    @Test
    fun secondLoadIsServedFromTheCaches() {
        val first = loaded()
        // The first load writes the derived catalogue to this file, and the second model reads it.
        assertTrue(folder.root.resolve("cache/derived_catalog.json").isFile)
        // A client that can't reach anything: only the caches can fill the second model.
        val offline = createHttpClient().also { it.close() }
        val second = model(client = offline)
        runBlocking { second.loadInitialData() }
        assertNull(second.error)
        // The groups from the cache equal those from the network load, field by field.
        assertEquals(first.vodGroups, second.vodGroups)
        assertEquals(first.liveGroups, second.liveGroups)
        assertEquals(first.seriesGroups, second.seriesGroups)
        // An expired subscriber is refused when the catalogue is fetched again.
        val lapsed = MainViewModel(xtream.copy(username = "lapsed", password = "old-pass"), "p1", cache(), scope, http, hooks, { "en-US" }, { 5 })
        runBlocking { lapsed.refresh() }
        assertNotNull(lapsed.error)
    }

    @Test
    fun shortEpgGivesNowAndNext() {
        val vm = loaded()
        val group = vm.liveGroups.first { g -> g.variants.any { it.channel.id == "101" } }
        val cartoon = vm.liveGroups.first { g -> g.variants.any { it.channel.id == "121" } }
        // A variant without a guide is passed over for the next one.
        runBlocking { vm.loadShortEPG(cartoon.variants + group.variants) }
        val epg = vm.liveGroupEPG(group, group.variants.first())
        val now = Clock.System.now()
        val current = epg!!.current!!
        // The current programme must span the present moment.
        assertTrue(current.start <= now && now < current.end)
        // The next programme starts exactly where the current one ends.
        assertEquals(current.end, epg.next!!.start)
        // No variant of the cartoon group has a guide, so there is nothing to show for it.
        assertNull(vm.liveGroupEPG(cartoon, cartoon.variants.first()))
    }

    @Test
    fun searchFindsChannelsMoviesAndSeries() {
        val vm = loaded()
        // An upper-case query finds titles spelled with lower-case letters, so the match ignores
        // case.
        runBlocking { vm.search("HARBOR") }
        assertEquals(listOf("tmdb:1001"), vm.searchResults.vod.map { it.id })
        assertEquals(listOf("301"), vm.searchResults.series.map { it.primary.series.id })
        assertTrue(vm.searchResults.live.isEmpty())
        runBlocking { vm.search("info 24") }
        assertTrue(vm.searchResults.liveGroups.isNotEmpty())
        // Every live hit contains the query once its name is lowercased.
        assertTrue(vm.searchResults.live.all { "info 24" in it.name.lowercase() })
        runBlocking { vm.search("nothing like this") }
        assertTrue(vm.searchResults.isEmpty)
    }

    @Test
    fun favouritesStopAtTheFreeLimitAndWatchLaterIsKept() {
        // Not loaded: favourites work without the catalogue.
        val vm = model()
        (1..5).forEach { vm.toggleFavorite(listOf("id$it"), "id$it") }
        assertEquals(5, vm.favoriteIds.size)
        assertNull(vm.libraryLimitReached)
        // A sixth favourite is refused: libraryLimitReached is set, the id is not added and
        // nothing is pushed for it.
        vm.toggleFavorite(listOf("id6"), "id6")
        assertEquals(LibraryList.Favorites, vm.libraryLimitReached)
        assertFalse(vm.isFavorite("id6"))
        assertFalse("fav id6 true" in pushes)
        // Removing one of a group's ids frees a place.
        vm.toggleFavorite(listOf("id1", "other"), "other")
        assertEquals("fav id1 false", pushes.last())
        assertEquals(4, cache().loadFavoriteIds("p1").size)

        // Toggling watch later on a group stores only the selected id, 202, yet the group as a
        // whole then counts as watch later.
        vm.toggleWatchLater(listOf("201", "202"), "202")
        assertTrue(vm.isWatchLater(listOf("201", "202")))
        assertEquals(setOf("202"), cache().loadWatchLaterIds("p1"))
        assertEquals("later 202 true", pushes.last())
    }

    @Test
    fun hubRailsAreMatchedToTheCatalogue() {
        val vm = loaded()
        runBlocking { vm.loadHubRails(ContentType.Vod) }
        // TMDB order (popularity / rating); a title the catalogue lacks is left out.
        assertEquals(listOf("203", "201", "204"), vm.hubTrendingVOD.map { it.primary.channel.id })
        assertEquals(listOf("204", "201", "203"), vm.hubTopRatedVOD.map { it.primary.channel.id })
        runBlocking { vm.loadHubRails(ContentType.Series) }
        assertEquals(setOf("301", "302"), vm.hubTrendingSeries.map { it.primary.series.id }.toSet())
        // The loading flag is cleared once both loads have finished.
        assertFalse(vm.isLoadingHubRails)
    }

    @Test
    fun continueWatchingListsProgressAndRemovesIt() {
        val vm = loaded()
        val now = Clock.System.now()
        // Position 60 of 600 seconds, with series id 301. The episode's season and episode numbers
        // are left out, for fillMissingEpisodeNumbers to fill in later.
        val episode = WatchProgress("3010102", "Ep", null, "u", 60.0, 600.0, now, true, "301", "Harbor Lights")
        cache().upsertWatchProgress(episode, "p1")
        cache().upsertWatchProgress(WatchProgress("201", "Film", null, "u", 30.0, 60.0, now, true), "p1")
        // The entries were written through other CacheManager instances, so the model must read
        // them again from the files.
        vm.refreshLocalLists()
        assertEquals(listOf("201", "3010102"), vm.continueWatchingEntries.map { it.id }.sorted())
        // Film 201 was saved at 30 of 60 seconds, which gives a fraction of 30 / 60 = 0.5 for its
        // group.
        assertEquals(0.5, vm.watchProgressFraction(vm.vodGroups.first { g -> g.variants.any { it.id == "201" } })!!, 1e-9)
        // The provider fills the episode numbers saved without them.
        runBlocking { vm.fillMissingEpisodeNumbers() }
        // After the provider answers, the saved episode reads as season 1, episode 2.
        assertEquals(1 to 2, vm.continueWatchingEntries.first { it.id == "3010102" }.let { it.season to it.episodeNumber })
        val series = vm.seriesGroup("301")!!
        // The series resumes at its saved episode, and the play request below starts that same
        // episode.
        assertEquals("3010102", vm.seriesResumeItem(series)!!.id)
        val request = runBlocking { vm.seriesPlayRequest(series, com.sylavia.presentation.i18n.StringsEn) }!!
        assertEquals("3010102", request.contentId)
        // Removes the series' saved episode. Only the film stays, and a delete push goes out for
        // the episode's id.
        vm.removeSeriesWatchProgress("301")
        assertEquals(listOf("201"), vm.continueWatchingEntries.map { it.id })
        assertEquals("delete 3010102", pushes.last())
    }
}
