package com.sylavia.presentation

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sylavia.core.cache.CacheManager
import com.sylavia.core.cache.DerivedCatalog
import com.sylavia.core.cache.DerivedCatalogCache
import com.sylavia.core.cache.PlaylistCache
import com.sylavia.core.cache.PlaylistDigest
import com.sylavia.core.catalog.CatalogMatcher
import com.sylavia.core.catalog.ContentGrouper
import com.sylavia.core.catalog.LanguageResolver
import com.sylavia.core.catalog.LanguageTagParser
import com.sylavia.core.catalog.LiveChannelGroup
import com.sylavia.core.catalog.LiveChannelGrouper
import com.sylavia.core.catalog.LiveVariant
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.TMDBListItem
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.model.Account
import com.sylavia.core.model.Category
import com.sylavia.core.model.Channel
import com.sylavia.core.model.ContentType
import com.sylavia.core.model.EPGProgram
import com.sylavia.core.model.Series
import com.sylavia.core.model.WatchProgress
import com.sylavia.core.network.M3UError
import com.sylavia.core.network.M3UException
import com.sylavia.core.network.M3UParser
import com.sylavia.core.network.TMDBClient
import com.sylavia.core.network.TMDBConfig
import com.sylavia.core.network.XtreamClient
import com.sylavia.presentation.i18n.CatalogError
import com.sylavia.presentation.i18n.LoadingStage
import com.sylavia.presentation.i18n.Strings
import io.ktor.client.HttpClient
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * State of the main screen: the active account's catalogue (Xtream or M3U) loaded through the
 * playlist and derived-catalogue caches, grouped and filtered by content language, the hub rails,
 * search, short EPG, and the profile's favourites, watch later and watch progress.
 */
class MainViewModel(
    private val account: Account,
    val profileId: String,
    private val cacheManager: CacheManager,
    private val scope: CoroutineScope,
    private val httpClient: HttpClient,
    private val libraryHooks: LibrarySyncHooks,
    private val languageProvider: () -> String,
    private val libraryLimitProvider: () -> Int,
) {
    // ---- Selection and loading state ----

    var selection by mutableStateOf<SidebarSelection>(SidebarSelection.AllOfType(ContentType.Live))
    var error by mutableStateOf<CatalogError?>(null)
        private set
    var isLoadingCatalog by mutableStateOf(false)
        private set
    var hasLoadedContent by mutableStateOf(false)
        private set
    var loadingStage by mutableStateOf<LoadingStage?>(null)
        private set
    var loadingProgress by mutableDoubleStateOf(0.0)
        private set

    /** Set when an add was refused because the list is full; the screen clears it once shown. */
    var libraryLimitReached by mutableStateOf<LibraryList?>(null)

    private val catalogMutex = Mutex()
    private var completedSteps = 0.0

    // ---- Catalogue ----

    var categories by mutableStateOf<List<Category>>(emptyList())
        private set
    var liveGroups by mutableStateOf<List<LiveChannelGroup>>(emptyList())
        private set
    var vodChannels by mutableStateOf<List<Channel>>(emptyList())
        private set
    var series by mutableStateOf<List<Series>>(emptyList())
        private set
    var vodGroups by mutableStateOf<List<VODGroup>>(emptyList())
        private set
    var seriesGroups by mutableStateOf<List<SeriesGroup>>(emptyList())
        private set
    private var derived by mutableStateOf<DerivedCatalog?>(null)
    private var liveGroupTitleLowercased: List<String> = emptyList()
    private var loadedContentHash: String? = null

    // ---- Content language ----

    private var preferredLanguageState by mutableStateOf(
        LanguageTagParser.migratePreferredLanguage(cacheManager.loadPreferredLanguage()),
    )
    val preferredLanguage: String? get() = preferredLanguageState
    val availableLanguages: List<String> get() = derived?.availableLanguages.orEmpty()

    fun setPreferredLanguage(language: String?) {
        preferredLanguageState = language
        cacheManager.savePreferredLanguage(language)
    }

    private fun matchesLanguage(language: String?): Boolean =
        preferredLanguage.let { it == null || LanguageResolver.matchesPreferred(language, it) }

    val filteredLiveGroups: List<LiveChannelGroup> by derivedStateOf {
        val languages = derived?.liveChannelLanguage.orEmpty()
        if (preferredLanguage == null) liveGroups
        else liveGroups.filter { g -> g.variants.any { matchesLanguage(languages[it.channel.id]) } }
    }
    val filteredVODGroups: List<VODGroup> by derivedStateOf {
        if (preferredLanguage == null) vodGroups
        else vodGroups.filter { g -> g.variants.any { matchesLanguage(it.filterLanguage) } }
    }
    val filteredSeriesGroups: List<SeriesGroup> by derivedStateOf {
        if (preferredLanguage == null) seriesGroups
        else seriesGroups.filter { g -> g.variants.any { matchesLanguage(it.filterLanguage) } }
    }

    fun filteredLiveGroups(categoryId: String): List<LiveChannelGroup> =
        filteredLiveGroups.filter { g -> g.variants.any { it.channel.categoryId == categoryId } }

    fun filteredVODGroups(categoryId: String): List<VODGroup> =
        filteredVODGroups.filter { g -> g.variants.any { it.channel.categoryId == categoryId } }

    fun filteredSeriesGroups(categoryId: String): List<SeriesGroup> =
        filteredSeriesGroups.filter { g -> g.variants.any { it.series.categoryId == categoryId } }

    /** Categories of [type]; with a content language set, only those carrying that language. */
    fun filteredCategories(type: ContentType): List<Category> {
        val catalog = derived
        val languages = when (type) {
            ContentType.Live -> catalog?.liveCategoryLanguages
            ContentType.Vod -> catalog?.vodCategoryLanguages
            ContentType.Series -> catalog?.seriesCategoryLanguages
        }.orEmpty()
        return categories.filter { category ->
            category.type == type &&
                (preferredLanguage == null || languages[category.id].orEmpty().any { matchesLanguage(it) })
        }
    }

    // ---- Recently added and hub rails ----

    val recentVODGroups: List<VODGroup> by derivedStateOf {
        filteredVODGroups
            .mapNotNull { g -> g.variants.mapNotNull { it.channel.addedAt }.maxOrNull()?.let { g to it } }
            .sortedWith(RecentVODComparator)
            .take(RAIL_SIZE)
            .map { it.first }
    }
    val recentSeriesGroups: List<SeriesGroup> by derivedStateOf {
        filteredSeriesGroups
            .mapNotNull { g -> g.variants.mapNotNull { it.series.addedAt }.maxOrNull()?.let { g to it } }
            .sortedWith(RecentSeriesComparator)
            .take(RAIL_SIZE)
            .map { it.first }
    }

    var hubTrendingVOD by mutableStateOf<List<VODGroup>>(emptyList())
    var hubTopRatedVOD by mutableStateOf<List<VODGroup>>(emptyList())
    var hubTrendingSeries by mutableStateOf<List<SeriesGroup>>(emptyList())
    var hubTopRatedSeries by mutableStateOf<List<SeriesGroup>>(emptyList())
    var isLoadingHubRails by mutableStateOf(false)
        private set

    // Match indexes, kept with the group list they were built from.
    private val vodMatchIndex = AtomicReference<Pair<List<VODGroup>, Map<String, VODGroup>>?>(null)
    private val seriesMatchIndex = AtomicReference<Pair<List<SeriesGroup>, Map<String, SeriesGroup>>?>(null)

    fun hubCategoryPreviewVOD(categoryId: String): List<VODGroup> = filteredVODGroups(categoryId).take(RAIL_SIZE)

    fun hubCategoryPreviewSeries(categoryId: String): List<SeriesGroup> =
        filteredSeriesGroups(categoryId).take(RAIL_SIZE)

    /** Loads the Trending and Top rated rails of [type] from TMDB; a failure leaves the rails as they were. */
    suspend fun loadHubRails(type: ContentType) {
        if (type == ContentType.Live) return
        isLoadingHubRails = true
        try {
            val client = TMDBClient(TMDBConfig.API_KEY, httpClient, languageProvider())
            if (type == ContentType.Vod) loadHubRailsVOD(client, filteredVODGroups)
            else loadHubRailsSeries(client, filteredSeriesGroups)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The rails are optional; the hub still shows its category rails.
        } finally {
            isLoadingHubRails = false
        }
    }

    /// Populate the cinema hub's Trending and Top-rated rails from the TMDB movie
    /// hub lists, matched against the VOD groups through the match-index cache.
    /// The index is built concurrently with the TMDB fetch.
    private suspend fun loadHubRailsVOD(client: TMDBClient, groups: List<VODGroup>) {
        // coroutineScope waits for the index job and cancels it if the TMDB fetch throws.
        coroutineScope {
            val index = async { preparedIndex(vodMatchIndex, groups, ::matchIndex) }
            val (trending, topRated) = client.fetchHubLists(TMDBClient.HubType.Movies)
            hubTrendingVOD = match(trending, index.await())
            // A second await returns the same finished index without rebuilding it.
            hubTopRatedVOD = match(topRated, index.await())
        }
    }

    /**
     * Loads the Trending and Top rated series rails: the series match index is prepared in
     * parallel with the [TMDBClient.fetchHubLists] call, then both lists are matched against it.
     */
    private suspend fun loadHubRailsSeries(
        client: TMDBClient,
        seriesGroups: List<SeriesGroup>,
    ) = coroutineScope {
        // The index is built concurrently with the network fetch; if the fetch throws, coroutineScope
        // cancels this job.
        val indexDeferred = async { preparedIndex(seriesMatchIndex, seriesGroups, this@MainViewModel::matchIndex) }
        val (trending, topRated) = client.fetchHubLists(TMDBClient.HubType.Series)
        // Both rails are matched against the same index instance.
        val index = indexDeferred.await()
        hubTrendingSeries = match(trending, index)
        hubTopRatedSeries = match(topRated, index)
    }

    /** The index cached for [groups] when it was built from that same list, else a fresh one. */
    private fun <G, R> preparedIndex(cache: AtomicReference<Pair<List<G>, R>?>, groups: List<G>, build: (List<G>) -> R): R {
        cache.get()?.takeIf { it.first === groups }?.let { return it.second }
        return buildPreparedIndex(build, groups).also { cache.set(groups to it) }
    }

    /**
     * Runs build exactly once over the whole group list, without caching.
     */
    private fun <G, R> buildPreparedIndex(build: (List<G>) -> R, groups: List<G>): R = build(groups)

    @JvmName("vodMatchIndex")
    private fun matchIndex(groups: List<VODGroup>): Map<String, VODGroup> =
        CatalogMatcher.buildIndex(groups.map { it.title to it }, VODMatchIndexKey(CatalogMatcher))

    @JvmName("seriesMatchIndex")
    private fun matchIndex(groups: List<SeriesGroup>): Map<String, SeriesGroup> =
        CatalogMatcher.buildIndex(groups.map { it.title to it }, SeriesMatchIndexKey(CatalogMatcher))

    /** The catalogue groups of [items], in TMDB order; titles missing from the catalogue are left out. */
    private fun <G> match(items: List<TMDBListItem>, index: Map<String, G>): List<G> =
        items.mapNotNull { index[CatalogMatcher.displayTitleKey(it.title)] }.distinct()

    // ---- Catalogue load ----

    /** First load: the cached playlist when there is one for this account, else the provider's. */
    suspend fun loadInitialData() {
        refreshLocalLists()
        catalogMutex.withLock {
            if (hasLoadedContent) return
            runCatalogLoad {
                loadingStage = LoadingStage.ReadingCache
                val signature = PlaylistDigest.accountSignature(account)
                val cached = withContext(Dispatchers.IO) {
                    cacheManager.loadPlaylist(signature) { loadingProgress = it / 2 }
                }
                if (cached == null) {
                    fetchPlaylist(signature, rebuild = false)
                } else {
                    applyPlaylist(cached, signature, useDerivedCache = true)
                    // An old playlist is shown at once and refreshed from the provider behind it.
                    if (Clock.System.now() - cached.savedAt > PLAYLIST_MAX_AGE) scope.launch { refresh() }
                }
            }
        }
    }

    /** Fetches the catalogue again while the current one stays on screen. */
    suspend fun refresh() {
        catalogMutex.withLock {
            runCatalogLoad { fetchPlaylist(PlaylistDigest.accountSignature(account), rebuild = false) }
        }
    }

    /** Drops the loaded catalogue and builds it again from the provider, ignoring the caches. */
    suspend fun reloadCatalogFromScratch() {
        catalogMutex.withLock {
            hasLoadedContent = false
            runCatalogLoad { fetchPlaylist(PlaylistDigest.accountSignature(account), rebuild = true) }
        }
    }

    private suspend fun runCatalogLoad(load: suspend () -> Unit) {
        isLoadingCatalog = true
        loadingProgress = 0.0
        try {
            load()
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error = CatalogError.RefreshFailed
        } finally {
            isLoadingCatalog = false
            loadingStage = null
        }
    }

    /** Runs one fetch of the Xtream load under [stage] and advances the progress by one of [totalSteps]. */
    internal suspend fun <T> fetchXtreamPlaylistStep(totalSteps: Double, stage: LoadingStage, block: suspend () -> T): T {
        loadingStage = stage
        val result = block()
        completedSteps += 1
        loadingProgress = (completedSteps / totalSteps).coerceAtMost(1.0)
        return result
    }

    private suspend fun fetchPlaylist(signature: String, rebuild: Boolean) {
        completedSteps = 0.0
        val categories: List<Category>
        val live: List<Channel>
        val vod: List<Channel>
        val seriesList: List<Series>
        val client = account.xtreamClient(userAgent, httpClient)
        if (client != null) {
            val totalSteps = XTREAM_STEPS
            fetchXtreamPlaylistStep(totalSteps, LoadingStage.ConnectingToServer) { client.authenticate() }
            val liveCategories = fetchXtreamLiveCategories(client, totalSteps)
            live = fetchXtreamLive(client, totalSteps)
            val vodCategories = fetchXtreamVODCategories(client, totalSteps)
            vod = fetchXtreamVOD(client, totalSteps)
            val seriesCategories = fetchXtreamSeriesCategories(client, totalSteps)
            seriesList = fetchXtreamSeries(client, totalSteps)
            categories = liveCategories + vodCategories + seriesCategories
        } else {
            val url = account.m3uURL ?: throw M3UException(M3UError.MalformedPlaylist)
            loadingStage = LoadingStage.DownloadingPlaylist
            live = M3UParser.fetchAndParse(url, userAgent, httpClient)
            loadingProgress = 0.5
            categories = M3UParser.extractCategories(live)
            vod = emptyList()
            seriesList = emptyList()
        }
        loadingStage = LoadingStage.PreparingCatalog
        val hash = buildPlaylistHash(categories, live, vod, seriesList)
        val playlist = PlaylistCache(categories, live, vod, seriesList, Clock.System.now(), signature, hash)
        withContext(Dispatchers.IO) { cacheManager.savePlaylist(playlist) }
        // An unchanged catalogue keeps the groups already on screen.
        if (!rebuild && hasLoadedContent && hash == loadedContentHash) return
        applyPlaylist(playlist, signature, useDerivedCache = !rebuild)
    }

    /**
     * Live categories use the caller's totalSteps and are reported as LoadingStage.Categories.
     */
    private suspend fun fetchXtreamLiveCategories(client: XtreamClient, totalSteps: Double): List<Category> =
        fetchXtreamPlaylistStep(totalSteps, LoadingStage.Categories) {
            client.fetchLiveCategories()
        }

    /**
     * Live-stream fetch runs as one fetchXtreamPlaylistStep, reported under LoadingStage.LiveChannels.
     */
    private suspend fun fetchXtreamLive(client: XtreamClient, totalSteps: Double): List<Channel> =
        fetchXtreamPlaylistStep(totalSteps, LoadingStage.LiveChannels) {
            client.fetchLiveStreams()
        }

    /**
     * VOD categories load under the Categories stage, not a VOD-specific one.
     */
    private suspend fun fetchXtreamVODCategories(
        client: XtreamClient,
        totalSteps: Double,
    ): List<Category> = fetchXtreamPlaylistStep(totalSteps, LoadingStage.Categories) { client.fetchVODCategories() }

    /**
     * Movies stage: VOD streams load through the same shared Xtream step.
     */
    private suspend fun fetchXtreamVOD(
        client: XtreamClient,
        totalSteps: Double,
    ): List<Channel> = fetchXtreamPlaylistStep(totalSteps, LoadingStage.Movies) { client.fetchVODStreams() }

    /**
     * Series categories report the same LoadingStage.Categories stage as the live-category fetch.
     */
    private suspend fun fetchXtreamSeriesCategories(client: XtreamClient, totalSteps: Double): List<Category> =
        fetchXtreamPlaylistStep(totalSteps, LoadingStage.Categories) {
            client.fetchSeriesCategories()
        }

    /**
     * Series stage of the shared Xtream loading step; totalSteps passes through unchanged.
     */
    private suspend fun fetchXtreamSeries(
        client: XtreamClient,
        totalSteps: Double,
    ): List<Series> = fetchXtreamPlaylistStep(totalSteps, LoadingStage.Series) { client.fetchSeries() }

    /**
     * Computes the content hash of a playlist for the given in-memory lists, using the same
     * [PlaylistDigest] hashing as [contentHashOf].
     */
    private fun buildPlaylistHash(
        categories: List<Category>,
        live: List<Channel>,
        vod: List<Channel>,
        series: List<Series>,
    ): String = PlaylistDigest.contentHash(categories, live, vod, series)

    /**
     * Computes the content hash of [playlist] from its categories, live channels, VOD channels and series.
     */
    private fun contentHashOf(playlist: PlaylistCache): String =
        PlaylistDigest.contentHash(
            playlist.categories,
            playlist.liveChannels,
            playlist.vodChannels,
            playlist.series,
        )

    /**
     * Groups the live channels of [derived] by the categories of [playlist] using [LiveChannelGrouper.group].
     */
    private fun groupLiveChannels(
        derived: DerivedCatalog,
        playlist: PlaylistCache,
    ): List<LiveChannelGroup> = LiveChannelGrouper.group(derived.liveChannels, playlist.categories)

    /** Shows [playlist]: its derived catalogue comes from the cache when stamped for this content. */
    private suspend fun applyPlaylist(playlist: PlaylistCache, signature: String, useDerivedCache: Boolean) {
        loadingStage = LoadingStage.PreparingCatalog
        val contentHash = playlist.contentHash ?: contentHashOf(playlist)
        val catalog = withContext(Dispatchers.Default) {
            val cached = if (useDerivedCache) cacheManager.loadDerivedCatalog(signature, contentHash)?.expand(playlist) else null
            cached ?: buildDerivedCatalog(playlist).also {
                cacheManager.saveDerivedCatalog(DerivedCatalogCache.of(it, playlist, signature, contentHash, Clock.System.now()))
            }
        }
        loadingStage = LoadingStage.Finalizing
        val groups = withContext(Dispatchers.Default) { groupLiveChannels(catalog, playlist) }
        categories = playlist.categories
        vodChannels = playlist.vodChannels
        series = playlist.series
        vodGroups = catalog.vodGroups
        seriesGroups = catalog.seriesGroups
        liveGroups = groups
        liveGroupTitleLowercased = groups.map { it.title.lowercase() }
        derived = catalog
        loadedContentHash = contentHash
        loadingProgress = 1.0
        hasLoadedContent = true
    }

    /** Groups and language maps of [playlist], built the same way [DerivedCatalogCache.expand] rebuilds them. */
    private fun buildDerivedCatalog(playlist: PlaylistCache): DerivedCatalog {
        val categoryLanguages = LanguageResolver.categoryFilterLanguages(playlist.categories)
        val vod = ContentGrouper.groupVOD(playlist.vodChannels, categoryLanguages)
        val seriesList = ContentGrouper.groupSeries(playlist.series, categoryLanguages)
        val liveLanguage = buildMap {
            for (channel in playlist.liveChannels) {
                val language = LanguageResolver.resolveFilterLanguage(
                    LanguageTagParser.parse(channel.name), channel.categoryId, categoryLanguages,
                ) ?: continue
                put(channel.id, language)
            }
        }
        val liveByCategory = languagesByCategory(playlist.liveChannels.map { it.categoryId to liveLanguage[it.id] })
        val vodByCategory = languagesByCategory(vod.flatMap { g -> g.variants.map { it.channel.categoryId to it.filterLanguage } })
        val seriesByCategory = languagesByCategory(seriesList.flatMap { g -> g.variants.map { it.series.categoryId to it.filterLanguage } })
        val available = (liveByCategory.values + vodByCategory.values + seriesByCategory.values)
            .flatten().flatMap { it.split('/') }.filter { it.isNotBlank() }.distinct().sorted()
        return DerivedCatalog(
            vodGroups = vod,
            seriesGroups = seriesList,
            liveChannels = playlist.liveChannels,
            liveChannelLanguage = liveLanguage,
            availableLanguages = available,
            liveNameLowercased = playlist.liveChannels.map { it.name.lowercase() },
            vodTitleLowercased = vod.map { it.title.lowercase() },
            seriesTitleLowercased = seriesList.map { it.title.lowercase() },
            liveCategoryLanguages = liveByCategory,
            vodCategoryLanguages = vodByCategory,
            seriesCategoryLanguages = seriesByCategory,
        )
    }

    private fun languagesByCategory(pairs: List<Pair<String, String?>>): Map<String, Set<String>> =
        pairs.filter { it.second != null }.groupBy({ it.first }, { it.second!! }).mapValues { it.value.toSet() }

    // ---- Search ----

    var searchResults by mutableStateOf(GlobalSearchResults())
        private set

    /** Searches channels, live groups, movies and series for [query], case-insensitively. */
    suspend fun search(query: String) {
        val catalog = derived ?: return
        val needle = query.trim().lowercase()
        val groups = liveGroups
        val groupTitles = liveGroupTitleLowercased
        searchResults = withContext(Dispatchers.Default) {
            buildSearchResults(
                this,
                catalog.liveChannels to catalog.liveNameLowercased,
                catalog.vodGroups to catalog.vodTitleLowercased,
                catalog.seriesGroups to catalog.seriesTitleLowercased,
                groups to groupTitles,
                needle,
            )
        }
    }

    private fun buildSearchResults(
        scope: CoroutineScope,
        live: Pair<List<Channel>, List<String>>,
        movie: Pair<List<VODGroup>, List<String>>,
        series: Pair<List<SeriesGroup>, List<String>>,
        liveGroups: Pair<List<LiveChannelGroup>, List<String>>,
        needle: String,
    ): GlobalSearchResults = GlobalSearchResults(
        firstMatches(scope, needle, live),
        firstMatches(scope, needle, movie),
        firstMatches(scope, needle, series),
        firstMatches(scope, needle, liveGroups),
    )

    private fun <T> firstMatches(
        scope: CoroutineScope,
        needle: String,
        pair: Pair<List<T>, List<String>>,
    ): List<T> {
        val items = pair.first
        // hay[i] is the search text for items[i], so hay must be at least as long as items.
        val hay = pair.second
        // Each category keeps at most 60 matches, in list order.
        val maxResults = 60
        val out = ArrayList<T>(maxResults)
        for (i in items.indices) {
            // A cancelled search stops here with CancellationException instead of finishing the scan.
            scope.ensureActive()
            // contains is case-sensitive, so needle must be in the same form as hay.
            if (hay[i].contains(needle)) {
                out.add(items[i])
                if (out.size >= maxResults) break
            }
        }
        return out
    }

    // ---- Live variants and short EPG ----

    private var liveVersionChoices by mutableStateOf(cacheManager.loadLiveVersionChoices(profileId))
    private val epg = mutableStateMapOf<String, ChannelEPGInfo>()

    /**
     * The variant of [group] to show and play: the one remembered for the group when it is among
     * the candidates, else the best one (see [LiveChannelGrouper.preferredOrder]). Candidates are
     * the variants of [categoryId] and, with [favoritesOnly], the favourite ones, when there are any.
     */
    fun liveVariantToShow(group: LiveChannelGroup, categoryId: String? = null, favoritesOnly: Boolean = false): LiveVariant {
        val order = LiveChannelGrouper.preferredOrder(group.variants)
        val inCategory = if (categoryId == null) order else order.filter { it.channel.categoryId == categoryId }.ifEmpty { order }
        val candidates = if (favoritesOnly) inCategory.filter { isFavorite(it.channel.id) }.ifEmpty { inCategory } else inCategory
        val remembered = liveVersionChoices[group.id]
        return candidates.firstOrNull { it.channel.id == remembered } ?: candidates.first()
    }

    /** Now/next of [variant], or of the first other variant of [group] that has a programme. */
    fun liveGroupEPG(group: LiveChannelGroup, variant: LiveVariant): ChannelEPGInfo? =
        epg[variant.channel.id]?.takeIf { it.hasProgram }
            ?: group.variants.firstNotNullOfOrNull { v -> epg[v.channel.id]?.takeIf { it.hasProgram } }

    /** Loads the short EPG of [group], starting with [variant]. */
    fun loadShortEPG(group: LiveChannelGroup, variant: LiveVariant?) {
        val order = listOfNotNull(variant) + LiveChannelGrouper.preferredOrder(group.variants).filter { it != variant }
        scope.launch {
            try {
                loadShortEPG(order)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // No guide is shown for a channel whose EPG can't be read.
            }
        }
    }

    /**
     * Small EPG read: fetches the short EPG for each variant in [order] and stops at the
     * first one that has a program.
     */
    suspend fun loadShortEPG(order: List<LiveVariant>) {
        for (v in order) {
            val info = fetchShortEPG(v.channel.id)
            // A later variant is fetched only when every earlier one had no program.
            if (info.hasProgram) {
                return
            }
        }
    }

    /** Now and next programme of an Xtream stream; kept until the current programme ends. */
    internal suspend fun fetchShortEPG(channelId: String): ChannelEPGInfo {
        val now = Clock.System.now()
        epg[channelId]?.let { cached -> if (cached.current?.let { it.end > now } != false) return cached }
        val client = account.xtreamClient(userAgent, httpClient) ?: return ChannelEPGInfo(null, null)
        val programs = client.fetchShortEPG(channelId).sortedWith(EpgStartComparator)
        val current = programs.firstOrNull { it.start <= now && now < it.end }
        val info = ChannelEPGInfo(current, programs.firstOrNull { it.start >= (current?.end ?: now) })
        epg[channelId] = info
        return info
    }

    // ---- Favourites and watch later ----

    var favoriteIds by mutableStateOf(cacheManager.loadFavoriteIds(profileId))
        private set
    var watchLaterIds by mutableStateOf(cacheManager.loadWatchLaterIds(profileId))
        private set

    fun isFavorite(id: String): Boolean = id in favoriteIds
    fun isFavorite(ids: List<String>): Boolean = ids.any { it in favoriteIds }
    fun isFavorite(group: LiveChannelGroup): Boolean = group.variants.any { it.channel.id in favoriteIds }
    fun isWatchLater(id: String): Boolean = id in watchLaterIds
    fun isWatchLater(ids: List<String>): Boolean = ids.any { it in watchLaterIds }

    /** Removes every id of [ids] when one is a favourite, else adds [shownId] unless the list is full. */
    fun toggleFavorite(ids: List<String>, shownId: String) {
        favoriteIds = toggled(favoriteIds, ids, shownId, LibraryList.Favorites) { id, added ->
            libraryHooks.pushFavorite(id, added, profileId)
        }
        cacheManager.saveFavoriteIds(favoriteIds, profileId)
    }

    fun toggleFavorite(group: LiveChannelGroup, variant: LiveVariant) =
        toggleFavorite(group.variants.map { it.channel.id }, variant.channel.id)

    fun toggleWatchLater(ids: List<String>, shownId: String) {
        watchLaterIds = toggled(watchLaterIds, ids, shownId, LibraryList.WatchLater) { id, added ->
            libraryHooks.pushWatchLater(id, added, profileId)
        }
        cacheManager.saveWatchLaterIds(watchLaterIds, profileId)
    }

    private fun toggled(
        current: Set<String>,
        ids: List<String>,
        shownId: String,
        list: LibraryList,
        push: (String, Boolean) -> Unit,
    ): Set<String> {
        val present = ids.filter { it in current }
        if (present.isNotEmpty()) {
            present.forEach { push(it, false) }
            return current - present.toSet()
        }
        // A full list refuses the add and tells the screen which list it was.
        if (current.size >= libraryLimitProvider()) {
            libraryLimitReached = list
            return current
        }
        push(shownId, true)
        return current + shownId
    }

    // ---- Watch progress ----

    var watchProgressItems by mutableStateOf<List<WatchProgress>>(emptyList())
        private set

    /** Items still in progress, newest first, one per series. */
    val continueWatchingEntries: List<WatchProgress> by derivedStateOf {
        watchProgressItems.filter { it.resumable && it.isInProgress }
            .sortedWith(ContinueWatchingComparator())
            .distinctBy { it.seriesId ?: it.id }
    }

    /** Re-reads the profile's lists from the cache (after playback or a sync). */
    fun refreshLocalLists() {
        favoriteIds = cacheManager.loadFavoriteIds(profileId)
        watchLaterIds = cacheManager.loadWatchLaterIds(profileId)
        liveVersionChoices = cacheManager.loadLiveVersionChoices(profileId)
        watchProgressItems = cacheManager.loadWatchProgress(profileId).sortedWith(RefreshLocalListsComparator())
    }

    fun watchProgressFraction(id: String): Double? =
        watchProgressItems.firstOrNull { it.id == id && it.isInProgress }?.let { it.positionSeconds / it.durationSeconds }

    fun watchProgressFraction(group: VODGroup): Double? =
        group.variants.mapNotNull { watchProgressFraction(it.channel.id) }.maxOrNull()

    fun removeWatchProgress(id: String) {
        cacheManager.removeBookmark(id, profileId)
        cacheManager.removeWatchProgress(id, profileId)
        libraryHooks.deleteWatchProgress(id, profileId)
        refreshLocalLists()
    }

    fun removeSeriesWatchProgress(seriesId: String) {
        watchProgressItems.filter { it.seriesId == seriesId }.forEach { removeWatchProgress(it.id) }
    }

    /** Fills the season and episode number of series progress saved without them, from the provider. */
    suspend fun fillMissingEpisodeNumbers() {
        val client = account.xtreamClient(userAgent, httpClient) ?: return
        val missing = watchProgressItems.filter { it.seriesId != null && (it.season == null || it.episodeNumber == null) }
        if (missing.isEmpty()) return
        for ((seriesId, items) in missing.groupBy { it.seriesId!! }) {
            val episodes = try {
                client.fetchSeriesInfo(seriesId).second
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                continue
            }
            for (item in items) {
                val episode = episodes.firstOrNull { it.id == item.id } ?: continue
                cacheManager.upsertWatchProgress(item.copy(season = episode.season, episodeNumber = episode.episodeNumber), profileId)
            }
        }
        refreshLocalLists()
    }

    // ---- Series resume ----

    fun seriesGroup(seriesId: String): SeriesGroup? =
        seriesGroups.firstOrNull { g -> g.variants.any { it.series.id == seriesId } }

    /** The newest in-progress episode of any version of [group]. */
    fun seriesResumeItem(group: SeriesGroup): WatchProgress? {
        val ids = group.variants.map { it.series.id }.toSet()
        return continueWatchingEntries.firstOrNull { it.seriesId in ids }
    }

    /** Plays the episode to resume in [group], or its first episode. */
    suspend fun seriesPlayRequest(group: SeriesGroup, strings: Strings): PlayerRequest? {
        val resume = seriesResumeItem(group)
        val detail = SeriesDetailViewModel(
            group = group,
            account = account,
            httpClient = httpClient,
            userAgent = { userAgent },
            tmdbLanguage = languageProvider(),
            preferredLanguages = listOfNotNull(preferredLanguage),
            preferredEpisodeResumeSeconds = { cacheManager.resumePosition(it, profileId) },
        )
        group.variants.firstOrNull { it.series.id == resume?.seriesId }?.let { detail.selectedVariant = it }
        detail.loadEpisodes()
        val episode = detail.episodes.firstOrNull { it.id == resume?.id } ?: detail.episodes.firstOrNull() ?: return null
        return detail.playRequest(episode, profileId, strings)
    }

    // ---- Settings ----

    private var userAgentState by mutableStateOf(cacheManager.loadUserAgent())

    /** The User-Agent sent to the provider and the player; null keeps the default one. */
    var userAgent: String?
        get() = userAgentState
        set(value) {
            userAgentState = value
            cacheManager.saveUserAgent(value)
        }

    private companion object {
        const val XTREAM_STEPS = 7.0
        const val RAIL_SIZE = 20
        val PLAYLIST_MAX_AGE = 24.hours
    }
}

/**
 * Keys titles with displayTitleKey unchanged, the same key SeriesMatchIndexKey produces.
 */
private class VODMatchIndexKey(private val matcher: CatalogMatcher) : (String) -> String {
    override fun invoke(title: String): String = matcher.displayTitleKey(title)
}

/**
 * Keys titles with displayTitleKey unchanged, the same key VODMatchIndexKey produces.
 */
private class SeriesMatchIndexKey(private val matcher: CatalogMatcher) : (String) -> String {
    override fun invoke(title: String): String = matcher.displayTitleKey(title)
}

private class RefreshLocalListsComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so the newest updatedAt sorts first; non-WatchProgress elements
     * throw.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as WatchProgress).updatedAt, (a as WatchProgress).updatedAt)
}

private class ContinueWatchingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so the newest updatedAt sorts first; non-WatchProgress elements
     * throw.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as WatchProgress).updatedAt, (a as WatchProgress).updatedAt)
}

/** Orders pairs newest-first by their [Instant] second component. */
private object RecentVODComparator : Comparator<Pair<*, Instant>> {
    /**
     * Arguments are swapped so later instants sort first; equal instants compare as zero.
     */
    override fun compare(a: Pair<*, Instant>, b: Pair<*, Instant>): Int = compareValues(b.second, a.second)
}

/** Orders pairs newest-first by their [Instant] second component. */
private object RecentSeriesComparator : Comparator<Pair<*, Instant>> {
    /**
     * Passing b before a reverses natural order, putting the newest instant first.
     */
    override fun compare(a: Pair<*, Instant>, b: Pair<*, Instant>): Int = compareValues(b.second, a.second)
}

/** Orders [EPGProgram]s oldest-first by start time. */
private object EpgStartComparator : Comparator<EPGProgram> {
    /**
     * Natural start order, earliest first; programs with equal start compare as zero.
     */
    override fun compare(a: EPGProgram, b: EPGProgram): Int = compareValues(a.start, b.start)
}
