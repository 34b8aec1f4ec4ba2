/*
 * Fetches movie and TV data from the TMDB v3 API. Public methods first find a numeric id, either
 * given directly, looked up from an IMDb id, or taken from a search. They then call fetchMovie or
 * fetchTV, which request the details together with credits, videos and recommendations in one
 * response. List methods go through fetchList. Every request passes through `get`, which adds the
 * api_key and turns transport failures, status codes and decode errors into a TMDBException.
 * Coroutine cancellation is passed through unchanged. The top-level helpers cut raw credits,
 * videos and recommendations down to short lists.
 */
package com.sylavia.core.network

import com.sylavia.core.catalog.TMDBListItem
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.appendPathSegments
import io.ktor.http.takeFrom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException

// ── Mapping helpers ─────────────────────────────────────────────────────────

internal fun nonEmpty(value: String?): String? {
    if (value == null) return null
    // A string of only whitespace also becomes null, e.g. "  " gives null, so callers can treat
    // blank text as absent.
    if (value.isBlank()) return null
    return value
}

/**
 * Keeps at most the first 15 cast members in the order TMDB returns them. Null credits or a null
 * cast give an empty list, and profile images use the w185 size.
 */
internal fun mapCast(credits: RawTMDBCredits?): List<TMDBCastMember> =
    (credits?.cast.orEmpty()).take(15).map { member ->
        TMDBCastMember(
            name = member.name,
            character = nonEmpty(member.character),
            profileURL = TMDBClient.imageURL(member.profilePath, "w185")
        )
    }

/**
 * Keeps only YouTube videos. sortedBy is stable, so trailers move to the front and keep their
 * relative order before the first 8 are taken, e.g. [Teaser, Trailer, Clip] becomes [Trailer,
 * Teaser, Clip].
 */
internal fun mapVideos(videos: RawTMDBVideos?): List<TMDBVideo> =
    (videos?.results.orEmpty())
        .filter { it.site == "YouTube" }
        .sortedBy { if (it.type == "Trailer") 0 else 1 }
        .take(8)
        .map { video -> TMDBVideo(key = video.key, name = video.name, type = video.type) }

/**
 * The first 12 entries are taken before any are dropped, so entries whose title is null or blank
 * make the result shorter than 12. The `title` lambda lets the caller choose which field holds the
 * title.
 */
internal fun mapRecommendations(
    recommendations: RawTMDBRecommendations?,
    title: (RawTMDBRecommendation) -> String?
): List<TMDBRecommendedMovie> =
    (recommendations?.results.orEmpty()).take(12).mapNotNull { recommendation ->
        val movieTitle = nonEmpty(title(recommendation)) ?: return@mapNotNull null
        TMDBRecommendedMovie(
            id = recommendation.id,
            title = movieTitle,
            posterURL = TMDBClient.imageURL(recommendation.posterPath, "w342")
        )
    }

/** TMDB v3 client. */
class TMDBClient(
    private val apiKey: String = "YOUR_TMDB_API_KEY",
    private val httpClient: HttpClient = createHttpClient(),
    private val language: String = DEFAULT_LANGUAGE,
) {
    /**
     * Chooses which pair of endpoints fetchHubLists requests.
     */
    enum class HubType { Movies, Series }

    suspend fun fetchMovieDetails(tmdbId: Int, language: String = this.language): TMDBMovieDetails {
        requireApiKey()
        return fetchMovie(tmdbId, language)
    }

    suspend fun fetchMovieDetailsByImdbId(imdbId: String, language: String = this.language): TMDBMovieDetails {
        requireApiKey()
        // The find request sends no language, so the language applies only to the detail fetch.
        // Only the first movie match is used.
        val find = get(
            "find/$imdbId",
            mapOf("external_source" to "imdb_id"),
            RawTMDBFindResponse.serializer(),
        )
        val match = find.movieResults.firstOrNull() ?: throw TMDBException(TMDBError.NotFound)
        return fetchMovie(match.id, language)
    }

    suspend fun fetchTVDetails(tmdbId: Int, language: String = this.language): TMDBTVDetails {
        requireApiKey()
        return fetchTV(tmdbId, language)
    }

    suspend fun fetchTVDetailsByImdbId(imdbId: String, language: String = this.language): TMDBTVDetails {
        requireApiKey()
        // Only tvResults is read, so an IMDb id that matches only a movie gives NotFound.
        val find = get(
            "find/$imdbId",
            mapOf("external_source" to "imdb_id"),
            RawTMDBFindResponse.serializer(),
        )
        val match = find.tvResults.firstOrNull() ?: throw TMDBException(TMDBError.NotFound)
        return fetchTV(match.id, language)
    }

    /** Resolve a TV title by free-text search, then fetch detail. */
    suspend fun searchTVDetails(name: String, language: String = this.language): TMDBTVDetails {
        requireApiKey()
        val search = get(
            "search/tv",
            mapOf("query" to name, "language" to language),
            RawTMDBIdList.serializer(),
        )
        // The first search hit is taken as the match, and an empty result list throws NotFound.
        val match = search.results.firstOrNull() ?: throw TMDBException(TMDBError.NotFound)
        return fetchTV(match.id, language)
    }

    suspend fun fetchTrendingMovies(language: String = this.language): List<TMDBListItem> =
        fetchList("trending/movie/week", language)

    suspend fun fetchTopRatedMovies(language: String = this.language): List<TMDBListItem> =
        fetchList("movie/top_rated", language)

    suspend fun fetchTrendingTV(language: String = this.language): List<TMDBListItem> =
        fetchList("trending/tv/week", language)

    suspend fun fetchTopRatedTV(language: String = this.language): List<TMDBListItem> =
        fetchList("tv/top_rated", language)

    /** Fetch the trending + Top Rated pair for a [HubType] concurrently. */
    suspend fun fetchHubLists(
        type: HubType,
        language: String = this.language,
    ): Pair<List<TMDBListItem>, List<TMDBListItem>> = coroutineScope {
        // Both lists are requested at once. If either one fails, the other is cancelled and the
        // error is passed on.
        when (type) {
            HubType.Movies -> {
                val trending = async { fetchTrendingMovies(language) }
                val topRated = async { fetchTopRatedMovies(language) }
                trending.await() to topRated.await()
            }
            HubType.Series -> {
                val trending = async { fetchTrendingTV(language) }
                val topRated = async { fetchTopRatedTV(language) }
                trending.await() to topRated.await()
            }
        }
    }

    private fun requireApiKey() {
        // Runs before any request, so a blank or whitespace-only key fails without using the
        // network.
        if (apiKey.isBlank()) throw TMDBException(TMDBError.MissingAPIKey)
    }

    private suspend fun fetchList(path: String, language: String): List<TMDBListItem> {
        // The list methods get their key check here because they do not call requireApiKey
        // themselves.
        requireApiKey()
        val envelope = get(path, mapOf("language" to language), RawTMDBList.serializer())
        // Items whose toListItem returns null are dropped from the list.
        return envelope.results.mapNotNull { it.toListItem() }
    }

    /**
     * fetchMovie and fetchTV do not check the key, so every caller must call requireApiKey first.
     */
    private suspend fun fetchMovie(id: Int, language: String): TMDBMovieDetails {
        val raw = get("movie/$id", detailParams(language), RawTMDBMovie.serializer())
        return raw.toDetails()
    }

    private suspend fun fetchTV(id: Int, language: String): TMDBTVDetails {
        val raw = get("tv/$id", detailParams(language), RawTMDBTVShow.serializer())
        return raw.toDetails()
    }

    /**
     * append_to_response makes credits, videos and recommendations arrive in the same response as
     * the details, so no extra requests are needed.
     */
    private fun detailParams(language: String): Map<String, String> =
        mapOf(
            "language" to language,
            "append_to_response" to "credits,videos,recommendations",
        )

    private suspend fun <T> get(
        path: String,
        params: Map<String, String>,
        deserializer: DeserializationStrategy<T>,
    ): T {
        // Only sending the request is wrapped here. Status and decoding are handled below.
        val response = try {
            httpClient.get {
                url {
                    takeFrom(BASE_URL)
                    // The path is split on '/', so "movie/550" is added as two segments after the
                    // base URL's own path.
                    appendPathSegments(path.split('/'))
                    // The api_key is added to every request before the caller's parameters.
                    parameters.append("api_key", apiKey)
                    params.forEach { (key, value) -> parameters.append(key, value) }
                }
            }
        } catch (e: CancellationException) {
            // CancellationException is a subclass of Exception, so this catch must come first.
            // Otherwise cancellation would be reported as RequestFailed.
            throw e
        } catch (e: Exception) {
            throw TMDBException(TMDBError.RequestFailed, e)
        }
        // Only 200 is accepted. Any other status, including other 2xx codes, throws RequestFailed,
        // except 404, which throws NotFound.
        when (response.status) {
            HttpStatusCode.OK -> Unit
            HttpStatusCode.NotFound -> throw TMDBException(TMDBError.NotFound)
            else -> throw TMDBException(TMDBError.RequestFailed)
        }
        // Decoding errors reported as SerializationException or IllegalArgumentException both
        // become MalformedResponse, with the original exception as the cause.
        return try {
            lenientJson.decodeFromString(deserializer, response.bodyAsText())
        } catch (e: SerializationException) {
            throw TMDBException(TMDBError.MalformedResponse, e)
        } catch (e: IllegalArgumentException) {
            throw TMDBException(TMDBError.MalformedResponse, e)
        }
    }

    companion object {
        // Settings (Java system properties) so a run can point the client at another server.
        private val BASE_URL get() = System.getProperty("sylavia.tmdb.api", "https://api.themoviedb.org/3/")
        /**
         * imageURL joins base, size and path directly, e.g. path "/a.jpg" with size "w185" gives
         * IMAGE_BASE_URL + "w185/a.jpg".
         */
        internal val IMAGE_BASE_URL get() = System.getProperty("sylavia.tmdb.images", "https://image.tmdb.org/t/p/")
        const val DEFAULT_LANGUAGE = "en-US"

        /** Full URL for a TMDB image [path] at [size], or null when [path] is null or empty. */
        fun imageURL(path: String?, size: String): String? =
            if (path.isNullOrEmpty()) null else "$IMAGE_BASE_URL$size$path"
    }
}
