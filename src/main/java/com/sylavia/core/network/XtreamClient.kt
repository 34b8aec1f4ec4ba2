/*
 * Wraps a player_api.php endpoint reached with the stored host, port, username and password, and
 * turns its JSON into app models for live, VOD and series content, categories and short EPG. Every
 * public call goes through fetch, which builds a plain HTTP GET URL, maps the HTTP status and
 * turns transport failures into XtreamException. List endpoints stream the body into a list
 * decoder through fetchList. Detail endpoints buffer the text into a JsonElement through fetchJson
 * and hand it to a parser. No call depends on another having run first, and authenticate is only a
 * check with no stored result.
 */
package com.sylavia.core.network

import com.sylavia.core.model.Category
import com.sylavia.core.model.Channel
import com.sylavia.core.model.ContentType
import com.sylavia.core.model.EPGProgram
import com.sylavia.core.model.Episode
import com.sylavia.core.model.Series
import com.sylavia.core.model.SeriesDetails
import com.sylavia.core.model.VODDetails

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import io.ktor.http.path

import java.util.concurrent.CancellationException

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class XtreamClient(
    host: String,
    port: Int,
    username: String,
    password: String,
    private val userAgent: String? = null,
    private val httpClient: HttpClient = createHttpClient(),
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
    private val clock: Clock = Clock.System
) {
    /**
     * Built once and shared by fetch for every URL and by the stream and episode mappers, so all
     * requests use the same account.
     */
    private val credentials = XtreamCredentials(host, port, username, password)

    // region Authentication

    suspend fun authenticate() {
        // Passing null leaves out the action parameter, so the reply is the account summary that
        // holds user_info.
        val json = fetchJson(null)
        val root = json as? JsonObject ?: throw XtreamException(XtreamError.MalformedResponse)
        val userInfo = root["user_info"] as? JsonObject ?: throw XtreamException(XtreamError.MalformedResponse)
        // Any auth value other than 1 counts as a credential failure.
        if (userInfo["auth"].flexibleInt() != 1) {
            throw XtreamException(XtreamError.InvalidCredentials)
        }
        // Read as seconds since the epoch; a missing, unparsable, zero or negative value skips the
        // expiry check.
        val expDate = userInfo["exp_date"].flexibleString()?.toDoubleOrNull()
        if (expDate != null && expDate > 0) {
            // For example, 1700000000.0 seconds becomes 1700000000000 milliseconds before it is
            // compared with the injected clock.
            val expiry = Instant.fromEpochMilliseconds((expDate * 1000).toLong())
            if (expiry < clock.now()) {
                throw XtreamException(XtreamError.SubscriptionExpired)
            }
        }
    }

    // endregion

    // region Categories

    suspend fun fetchLiveCategories(): List<Category> = fetchCategories("get_live_categories", ContentType.Live)

    suspend fun fetchVODCategories(): List<Category> = fetchCategories("get_vod_categories", ContentType.Vod)

    suspend fun fetchSeriesCategories(): List<Category> = fetchCategories("get_series_categories", ContentType.Series)

    /**
     * Entries whose conversion returns null are dropped rather than failing the whole list.
     */
    private suspend fun fetchCategories(action: String, type: ContentType): List<Category> =
        fetchList(action, RawCategory.serializer()).mapNotNull { it.toCategory(type) }

    // endregion

    // region Streams

    suspend fun fetchLiveStreams(categoryId: String? = null): List<Channel> =
        fetchList("get_live_streams", RawStream.serializer(), categoryParam(categoryId)).mapNotNull { it.toChannel(RawStreamKind.Live, credentials) }

    /**
     * The Vod kind and the credentials go to each stream so its Channel is built from the same
     * account.
     */
    suspend fun fetchVODStreams(categoryId: String? = null): List<Channel> =
        fetchList("get_vod_streams", RawStream.serializer(), categoryParam(categoryId)).mapNotNull { it.toChannel(RawStreamKind.Vod, credentials) }

    suspend fun fetchVODInfo(vodId: String): VODDetails {
        val json = fetchJson("get_vod_info", mapOf("vod_id" to vodId))
        return parseVODInfo(json)
    }

    suspend fun fetchSeries(categoryId: String? = null): List<Series> =
        fetchList("get_series", RawSeries.serializer(), categoryParam(categoryId)).mapNotNull { it.toSeries() }

    suspend fun fetchSeriesInfo(seriesId: String): Pair<SeriesDetails, List<Episode>> {
        val json = fetchJson("get_series_info", mapOf("series_id" to seriesId))
        return parseSeriesInfo(json, seriesId, credentials)
    }

    suspend fun fetchShortEPG(streamId: String): List<EPGProgram> {
        // The limit of 2 asks the server for at most two upcoming programmes per stream.
        val json = fetchJson("get_short_epg", mapOf("stream_id" to streamId, "limit" to "2"))
        return parseShortEPG(json, timeZone)
    }

    // endregion

    // region Transport

    private fun categoryParam(categoryId: String?): Map<String, String> =
        categoryId?.let { mapOf("category_id" to it) } ?: emptyMap()

    // Streams the body straight into the list decoder; any decoding failure is reported as a malformed response.
    private suspend fun <T> fetchList(
        action: String,
        serializer: KSerializer<T>,
        extraParams: Map<String, String> = emptyMap()
    ): List<T> =
        fetch(action, extraParams) { response ->
            try {
                // The list is decoded from the byte channel while it arrives, so the whole body is
                // never held as one string.
                decodeJsonBody(lenientJson, ListSerializer(serializer), response.bodyAsChannel())
            } catch (e: SerializationException) {
                throw XtreamException(XtreamError.MalformedResponse, e)
            } catch (e: IllegalArgumentException) {
                throw XtreamException(XtreamError.MalformedResponse, e)
            }
        }

    /**
     * The whole body is read as text first and then parsed loosely, so callers get a tree they can
     * inspect by hand.
     */
    private suspend fun fetchJson(action: String?, extraParams: Map<String, String> = emptyMap()): JsonElement {
        val text = fetch(action, extraParams) { response -> response.bodyAsText() }
        return try {
            lenientJson.parseToJsonElement(text)
        } catch (e: SerializationException) {
            throw XtreamException(XtreamError.MalformedResponse, e)
        }
    }

    /**
     * The read lambda runs inside execute, so the response body is consumed before the response is
     * released.
     */
    private suspend fun <R> fetch(action: String?, extraParams: Map<String, String>, read: suspend (HttpResponse) -> R): R {
        return try {
            httpClient.prepareGet {
                url {
                    protocol = URLProtocol.HTTP
                    host = credentials.host
                    port = credentials.port
                    path("player_api.php")
                    parameters.append("username", credentials.username)
                    parameters.append("password", credentials.password)
                    // This keeps the authentication request on the bare endpoint.
                    if (action != null) parameters.append("action", action)
                    for ((k, v) in extraParams) parameters.append(k, v)
                }
                applyUserAgent(userAgent)
            }.execute { response ->
                when (response.status) {
                    // A 401 maps to bad credentials. Any other status besides 200 is reported as
                    // an unreachable host.
                    HttpStatusCode.Unauthorized -> throw XtreamException(XtreamError.InvalidCredentials)
                    HttpStatusCode.OK -> read(response)
                    else -> throw XtreamException(XtreamError.HostUnreachable)
                }
            }
        } catch (e: CancellationException) {
            // This is rethrown before the general Exception catch so that coroutine cancellation
            // is not turned into a network error.
            throw e
        } catch (e: XtreamException) {
            // Errors raised inside execute or by read pass through unchanged instead of being
            // rewrapped as HostUnreachable.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a connection or I/O error, becomes HostUnreachable with
            // the cause kept.
            throw XtreamException(XtreamError.HostUnreachable, e)
        }
    }

    // endregion
}
