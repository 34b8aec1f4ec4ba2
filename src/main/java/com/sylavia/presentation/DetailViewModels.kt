/*
 * Builds the state behind the film and series detail screens. Each view model picks a starting
 * version from a catalog group, fetches provider info through an Xtream client built from the
 * account, then fetches TMDB details. Its display properties prefer TMDB values and fall back to
 * provider ones. State lives in Compose snapshot state, so readers recompose on change, and load
 * must run again after selectedVariant changes for the details to follow. The series model also
 * fetches every same-language quality in parallel, so that each episode maps to its alternative
 * streams.
 */
package com.sylavia.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sylavia.core.cache.CacheManager
import com.sylavia.core.catalog.LanguageResolver
import com.sylavia.core.catalog.LanguageTagParser
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.SeriesVariant
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.catalog.VODVariant
import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.Episode
import com.sylavia.core.model.SeriesDetails
import com.sylavia.core.model.VODDetails
import com.sylavia.core.model.WatchProgress
import com.sylavia.core.network.TMDBCastMember
import com.sylavia.core.network.TMDBClient
import com.sylavia.core.network.TMDBConfig
import com.sylavia.core.network.TMDBException
import com.sylavia.core.network.TMDBMovieDetails
import com.sylavia.core.network.TMDBRecommendedMovie
import com.sylavia.core.network.TMDBTVDetails
import com.sylavia.core.network.TMDBVideo
import com.sylavia.core.network.XtreamClient
import com.sylavia.core.network.XtreamException
import com.sylavia.presentation.i18n.DetailError
import com.sylavia.presentation.i18n.Strings
import io.ktor.client.HttpClient
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Returns null for a non-Xtream account or when any of host, port, username or password is
 * missing. The film model then gets no provider info, and the series model reports
 * SeriesUnavailableForAccount.
 */
internal fun Account.xtreamClient(userAgent: String?, httpClient: HttpClient): XtreamClient? {
    if (type != AccountType.Xtream) return null
    val h = host ?: return null
    val p = port ?: return null
    val u = username ?: return null
    val pw = password ?: return null
    return XtreamClient(
        host = h,
        port = p,
        username = u,
        password = pw,
        userAgent = userAgent,
        httpClient = httpClient,
    )
}

/**
 * Null gives an empty list, and blank items are dropped, so "Drama, , Crime" becomes ["Drama",
 * "Crime"].
 */
private fun String?.splitList(): List<String> =
    this?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

/**
 * Non-numeric, zero or negative ratings give null. Only values above 5 are halved, so 8.4 becomes
 * 4.2 while 4.0 is kept as already on the five-star scale.
 */
private fun String?.xtreamStars(): Double? {
    val r = this?.toDoubleOrNull()?.takeIf { it > 0.0 } ?: return null
    return if (r > 5.0) r / 2.0 else r // Xtream /10 scale → /5
}

/** "1h34" / "47 min". */
fun formattedDuration(seconds: Int): String {
    // Leftover seconds are dropped, not rounded. For example, 5640 gives h=1 with a remainder of
    // 2040, so m=34 and the result is "1h34". Anything under 60 gives "0 min".
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    return if (h > 0) "${h}h${m.toString().padStart(2, '0')}" else "$m min"
}

/**
 * Version label: the language tags of the name plus the quality, joined with " · ".
 * Empty → null so the row can be hidden entirely.
 */
fun versionDetail(rawName: String, language: String?, quality: String?): String? {
    // Name tags come first and the quality is appended only when non-null, so tags ["VF"] with
    // quality "4K" give "VF · 4K".
    val tags = (LanguageTagParser.versionTags(rawName, language) + listOfNotNull(quality))
        .joinToString(" · ")
    return tags.ifEmpty { null }
}

/** "S02 E05" (zero-padded). */
fun episodeCode(season: Int, episodeNumber: Int): String =
    "S${season.toString().padStart(2, '0')} E${episodeNumber.toString().padStart(2, '0')}"

/**
 * Series-first label for series progress rows: "Lupin — S02 E05" (title may hold the
 * bare episode name).
 */
val WatchProgress.displayTitle: String
    get() {
        val series = seriesTitle ?: return title
        // Local copies let the null check below smart-cast both values to Int.
        val season = season
        val episode = episodeNumber
        if (season != null && episode != null) return "$series — ${episodeCode(season, episode)}"
        // Keeps the title as is when it already begins with the series name, so the name is not
        // doubled as in "Lupin — Lupin …".
        return if (title.startsWith(series)) title else "$series — $title"
    }

/** Secondary text for an in-progress row. */
fun formatResumeTime(positionSeconds: Double): String {
    // Fractional seconds are truncated and negative ones become 0. The one-minute floor applies
    // only without hours, so 20 s gives "1 min" and 3725 s gives "1h02".
    val total = positionSeconds.toLong().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    return if (h > 0) "${h}h${m.toString().padStart(2, '0')}" else "${m.coerceAtLeast(1)} min"
}

/** First of [options] in the first of [preferredLanguages] that one of them is in. */
private fun <V> preferredVariant(options: List<V>, preferredLanguages: List<String>, language: (V) -> String?): V? =
    preferredLanguages.firstNotNullOfOrNull { lang -> options.firstOrNull { LanguageResolver.matchesPreferred(language(it), lang) } }

/** Four-digit year at the start of a date such as "2021-09-15", else null. */
private fun String?.yearOf(): String? = this?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }

/** Film detail: the provider's VOD info and the TMDB details of the selected version of [group]. */
class VODDetailViewModel(
    val group: VODGroup,
    private val account: Account,
    private val profileId: String,
    private val cacheManager: CacheManager,
    private val httpClient: HttpClient,
    private val userAgent: () -> String?,
    private val tmdbLanguage: String,
    preferredLanguages: List<String>,
) {
    /** Every version, language by language, best quality first. */
    val versionOptions: List<VODVariant> = group.languages.flatMap { group.qualitiesOf(it) }

    /** Opens on the version being watched, else the first one in a preferred language, else the primary. */
    var selectedVariant by mutableStateOf(
        versionOptions.firstOrNull { cacheManager.resumePosition(it.channel.id, profileId) != null }
            ?: preferredVariant(versionOptions, preferredLanguages) { it.filterLanguage }
            ?: group.primary,
    )
    var isLoading by mutableStateOf(false)
        private set
    var details by mutableStateOf<VODDetails?>(null)
        private set
    var error by mutableStateOf<DetailError?>(null)
        private set
    /**
     * Snapshot state, so every display getter that reads it recomposes once TMDB details arrive.
     */
    private var tmdb by mutableStateOf<TMDBMovieDetails?>(null)
    /**
     * A plain field, not state, holding the id last used for TMDB. A later load with the same key
     * skips the network call.
     */
    private var tmdbKey: String? = null

    /** Loads the selected version's provider info, then TMDB by its tmdb id, else its imdb id. */
    suspend fun load() {
        // Read once so that a selection change during the suspending fetches cannot mix two
        // versions.
        val variant = selectedVariant
        isLoading = true
        error = null
        try {
            // A null client (non-Xtream account) yields no info and no error.
            val info = try {
                account.xtreamClient(userAgent(), httpClient)?.fetchVODInfo(variant.channel.id)
            } catch (_: XtreamException) {
                // A provider failure sets the error but does not stop the load: details becomes
                // null and TMDB is still tried with the channel's own tmdb id.
                error = DetailError.MovieLoadFailed
                null
            }
            details = info
            // The provider's tmdb id wins over the listing's, and the imdb id can only come from
            // the provider info.
            val tmdbId = info?.tmdbId ?: variant.channel.tmdbId
            val imdbId = info?.imdbId
            // When both ids are null and an earlier key was set, the block still runs with nothing
            // to look up and clears tmdb to null.
            val key = tmdbId ?: imdbId
            if (key != tmdbKey) {
                val client = TMDBClient(TMDBConfig.API_KEY, httpClient, tmdbLanguage)
                tmdb = try {
                    // A non-numeric tmdb id, or a lookup returning null, falls through to the imdb
                    // lookup.
                    tmdbId?.toIntOrNull()?.let { client.fetchMovieDetails(it) }
                        ?: imdbId?.let { client.fetchMovieDetailsByImdbId(it) }
                } catch (_: TMDBException) {
                    // TMDB failures are silent: the display falls back to provider data and no
                    // error is set.
                    null
                }
                // Recorded even after a failure, so the same key is not retried on the next load.
                tmdbKey = key
            }
        } finally {
            isLoading = false
        }
    }

    /**
     * Passes each version's id, language and detail label to the versionLabels overload that takes
     * those triples.
     */
    fun versionLabels(strings: Strings): Map<String, String> = versionLabels(
        versionOptions.map { Triple(it.id, it.language, versionDetail(it.channel.name, it.language, it.quality)) },
        strings,
    )

    /**
     * Uses the selection at call time, and the profileId parameter shadows the constructor's.
     */
    fun playRequest(profileId: String): PlayerRequest = PlayerRequest.forMovie(group, selectedVariant, profileId)

    val displayTitle: String get() = tmdb?.title ?: group.title
    val displayBackdropURL: String?
        get() = tmdb?.backdropURL ?: details?.backdropURL ?: details?.coverURL ?: selectedVariant.channel.logoURL
    val displayPlot: String? get() = tmdb?.overview ?: details?.plot
    /**
     * An empty TMDB genre list counts as missing, so the provider's comma list is shown instead.
     */
    val displayGenres: List<String> get() = tmdb?.genres?.ifEmpty { null } ?: details?.genre.splitList()
    val displayDirector: String? get() = tmdb?.director ?: details?.director
    val displayYear: String? get() = (tmdb?.releaseDate ?: details?.releaseDate).yearOf()
    val displayDurationText: String?
        get() = ((tmdb?.runtimeMinutes?.times(60)) ?: details?.durationSeconds)?.takeIf { it > 0 }?.let(::formattedDuration)
    /**
     * TMDB's ten-point vote is halved, so 7.8 becomes 3.9. A vote of 0 counts as no rating and
     * falls back to the provider.
     */
    val displayRating: Double? get() = tmdb?.voteAverage?.takeIf { it > 0 }?.div(2) ?: details?.rating.xtreamStars()
    val displayCast: List<TMDBCastMember>
        get() = tmdb?.cast?.ifEmpty { null } ?: details?.cast.splitList().map { TMDBCastMember(it, null, null) }
    val displayVideos: List<TMDBVideo> get() = tmdb?.videos.orEmpty()
    val displayRecommendations: List<TMDBRecommendedMovie> get() = tmdb?.recommendations.orEmpty()
}

/** Series detail: the provider's seasons and episodes of the selected version plus TMDB details. */
class SeriesDetailViewModel(
    val group: SeriesGroup,
    private val account: Account,
    private val httpClient: HttpClient,
    private val userAgent: () -> String?,
    private val tmdbLanguage: String,
    preferredLanguages: List<String>,
    private val preferredEpisodeResumeSeconds: (String) -> Double?,
) {
    val versionOptions: List<SeriesVariant> = group.languages.flatMap { group.qualitiesOf(it) }
    /**
     * Unlike the film model, no resume check is made here: it starts on the first preferred
     * language, else the primary.
     */
    var selectedVariant by mutableStateOf(
        preferredVariant(versionOptions, preferredLanguages) { it.filterLanguage } ?: group.primary,
    )
    var isLoading by mutableStateOf(false)
        private set
    var details by mutableStateOf<SeriesDetails?>(null)
        private set
    var error by mutableStateOf<DetailError?>(null)
        private set
    var episodes by mutableStateOf<List<Episode>>(emptyList())
        private set
    /**
     * An index into seasons, not a season number, so with seasons [1, 3] index 1 means season 3.
     */
    var selectedSeasonIndex by mutableIntStateOf(0)
    // (season, episode number) -> the episode in every same-language version, best quality first.
    private var episodeQualities by mutableStateOf<Map<Pair<Int, Int>, List<QualityVariantItem>>>(emptyMap())
    private var tmdb by mutableStateOf<TMDBTVDetails?>(null)
    private var tmdbKey: String? = null

    /**
     * Recomputed from episodes on every read, so it is always sorted and distinct.
     */
    val seasons: List<Int> get() = episodes.map { it.season }.distinct().sorted()
    val currentSeasonEpisodes: List<Episode>
        get() = seasons.getOrNull(selectedSeasonIndex)?.let { season -> episodes.filter { it.season == season } }.orEmpty()

    /** Loads the episodes, then TMDB by the tmdb id, else by a TV search on the title. */
    suspend fun load() {
        isLoading = true
        error = null
        try {
            // Runs first because the provider details may supply the tmdb id.
            loadEpisodes()
            val tmdbId = details?.tmdbId ?: selectedVariant.series.tmdbId
            // Without an id the title is the key, so the TMDB search runs once per title.
            val key = tmdbId ?: group.title
            if (key != tmdbKey) {
                val client = TMDBClient(TMDBConfig.API_KEY, httpClient, tmdbLanguage)
                tmdb = try {
                    // A numeric id lookup that returns null also falls back to the title search.
                    tmdbId?.toIntOrNull()?.let { client.fetchTVDetails(it) } ?: client.searchTVDetails(group.title)
                } catch (_: TMDBException) {
                    null
                }
                tmdbKey = key
            }
        } finally {
            isLoading = false
        }
    }

    /** Episodes of the selected version; an M3U account has no series info. */
    internal suspend fun loadEpisodes() {
        // Captured once, so the later comparison v == variant refers to the version whose list was
        // fetched.
        val variant = selectedVariant
        val client = account.xtreamClient(userAgent(), httpClient)
        if (client == null) {
            // Returns before any fetch, so episodes and details keep their previous values while
            // load still goes on to TMDB.
            error = DetailError.SeriesUnavailableForAccount
            return
        }
        try {
            val (info, list) = client.fetchSeriesInfo(variant.series.id)
            details = info
            // Sorted by season, then episode number, so lastOrNull and player navigation follow
            // that order.
            episodes = list.sortedWith(compareBy({ it.season }, { it.episodeNumber }))
            val versions = group.qualitiesOf(variant.language)
            // With fewer than two qualities in this language there are no alternatives to offer.
            episodeQualities = if (versions.size < 2) emptyMap() else coroutineScope {
                versions.map { v ->
                    async {
                        // Reuses the list already fetched for the selected version. Other versions
                        // are fetched in parallel, and a failing one contributes an empty list
                        // rather than failing the load.
                        val own = if (v == variant) list else runCatching { client.fetchSeriesInfo(v.series.id).second }.getOrDefault(emptyList())
                        own.map { (it.season to it.episodeNumber) to QualityVariantItem(it.id, it.streamURL, v.quality, v.qualityRank) }
                    }
                }.awaitAll().flatten().groupBy({ it.first }, { it.second })
            }
            // Opens on the season of the last episode with a resume point.
            val resumed = episodes.lastOrNull { resumeSeconds(it) != null }
            // No resumed episode gives 0. The resumed season always comes from episodes, so
            // indexOf finds it, and the coercion only guards against -1.
            selectedSeasonIndex = resumed?.let { seasons.indexOf(it.season) }?.coerceAtLeast(0) ?: 0
        } catch (_: XtreamException) {
            // Only a failure on the selected version reaches here. Episodes, details and season
            // stay as they were.
            error = DetailError.SeriesLoadFailed
        }
    }

    /**
     * An entry exists only when at least two versions carry that season and episode number. A
     * single entry gives null, so no quality choice is offered.
     */
    fun qualitiesOf(episode: Episode): List<QualityVariantItem>? =
        episodeQualities[episode.season to episode.episodeNumber]?.takeIf { it.size > 1 }

    /**
     * Tries each quality's content id best first, else the episode's own id, and the first resume
     * point found wins.
     */
    private fun resumeSeconds(episode: Episode): Double? =
        (qualitiesOf(episode)?.map { it.contentId } ?: listOf(episode.id)).firstNotNullOfOrNull(preferredEpisodeResumeSeconds)

    /** Share of [episode] watched, against TMDB's episode runtime; null when either is unknown. */
    fun watchedFraction(episode: Episode, profileId: String): Double? {
        // For example, a 45-minute runtime with 1350 s resumed gives 1350 / 2700 = 0.5. A position
        // past the runtime is capped at 1.0.
        val runtime = tmdb?.episodeRuntimeMinutes?.takeIf { it > 0 } ?: return null
        return resumeSeconds(episode)?.let { (it / (runtime * 60.0)).coerceIn(0.0, 1.0) }
    }

    /** Plays [episode] with the season's other episodes to move between. */
    fun playRequest(episode: Episode, profileId: String, strings: Strings): PlayerRequest {
        // Uses the stripped episode name, or the season label with "E5" style numbering when that
        // is blank.
        fun titleOf(e: Episode) = episodeDisplayTitle(e.title).ifBlank { "${strings.season(e.season)} · E${e.episodeNumber}" }
        val series = selectedVariant.series
        return PlayerRequest(
            contentId = episode.id,
            title = titleOf(episode),
            streamURL = episode.streamURL,
            profileId = profileId,
            resumable = true,
            season = episode.season,
            episodeNumber = episode.episodeNumber,
            qualityVariants = qualitiesOf(episode),
            seriesEpisodes = episodes.map {
                // Every loaded episode across all seasons is listed, each with its own quality
                // alternatives.
                EpisodeNavItem(it.id, episodeCode(it.season, it.episodeNumber), it.streamURL, titleOf(it), qualitiesOf(it), it.season, it.episodeNumber)
            },
            seriesId = series.id,
            seriesTitle = group.title,
            posterURL = series.coverURL,
        )
    }

    /**
     * Same as the film model, using the series name for the version tags.
     */
    fun versionLabels(strings: Strings): Map<String, String> = versionLabels(
        versionOptions.map { Triple(it.id, it.language, versionDetail(it.series.name, it.language, it.quality)) },
        strings,
    )

    /** "S01–S03", or "S02" for a single season. */
    val seasonsLabel: String
        get() = seasons.map { "S${it.toString().padStart(2, '0')}" }.let { if (it.size > 1) "${it.first()}–${it.last()}" else it.firstOrNull().orEmpty() }

    val displayTitle: String get() = tmdb?.title ?: group.title
    val displayBackdropURL: String?
        get() = tmdb?.backdropURL ?: details?.backdropURL ?: details?.coverURL ?: selectedVariant.series.coverURL
    val displayPlot: String? get() = tmdb?.overview ?: details?.plot
    val displayGenres: List<String> get() = tmdb?.genres?.ifEmpty { null } ?: details?.genre.splitList()
    /**
     * Falls back to the provider's director field, since provider info has no creator.
     */
    val displayCreator: String? get() = tmdb?.creator ?: details?.director
    val displayYear: String? get() = (tmdb?.firstAirDate ?: details?.releaseDate).yearOf()
    /**
     * Same halving as the film rating, so 8.0 becomes 4.0.
     */
    val displayRating: Double? get() = tmdb?.voteAverage?.takeIf { it > 0 }?.div(2) ?: details?.rating.xtreamStars()
    val displayCast: List<TMDBCastMember>
        get() = tmdb?.cast?.ifEmpty { null } ?: details?.cast.splitList().map { TMDBCastMember(it, null, null) }
    val displayVideos: List<TMDBVideo> get() = tmdb?.videos.orEmpty()
    val displayRecommendations: List<TMDBRecommendedMovie> get() = tmdb?.recommendations.orEmpty()

    companion object {
        // Lazily matches any text up to the first season-episode code (1–3 season digits, 1–4
        // episode digits, optional spaces) plus trailing separators, ignoring case. So "Lupin -
        // S01E02 - Finale" becomes "Finale", and a title holding only the prefix falls back to the
        // whole trimmed title.
        private val episodePrefix = Regex("""^.*?\bS\d{1,3}\s*E\d{1,4}\b[\s\-–:.|]*""", RegexOption.IGNORE_CASE)

        /** The episode's own name, without the "Series - S01E02 - " prefix providers put before it. */
        fun episodeDisplayTitle(title: String): String =
            title.replaceFirst(episodePrefix, "").trim().ifEmpty { title.trim() }
    }
}
