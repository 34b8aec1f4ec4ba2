/*
 * Checks that an account's source responds by connecting to it and counting what it offers. For
 * Xtream accounts it builds a client from the stored credentials, logs in, then fetches live
 * streams, VOD and series at the same time. For M3U accounts it downloads and parses the playlist
 * and counts every channel as live. Any failure leaves `test` as an exception, and a result is
 * returned only when every fetch succeeded.
 */
package com.sylavia.core.network

import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import io.ktor.client.HttpClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Throws on failure; returns counts on success.
 */
object SourceTester {

    suspend fun test(
        account: Account,
        userAgent: String,
        httpClient: HttpClient
    ): SourceTestResult {
        return when (account.type) {
            AccountType.Xtream -> {
                // If host, port, username or password is null, this throws MalformedResponse
                // before any network request is made.
                val client = XtreamClient(
                    host = account.host ?: throw XtreamException(XtreamError.MalformedResponse),
                    port = account.port ?: throw XtreamException(XtreamError.MalformedResponse),
                    username = account.username ?: throw XtreamException(XtreamError.MalformedResponse),
                    password = account.password ?: throw XtreamException(XtreamError.MalformedResponse),
                    userAgent = userAgent,
                    httpClient = httpClient
                )
                // The fetches below start only if authentication did not throw.
                client.authenticate()
                // Inside coroutineScope, if one fetch throws, the other two are cancelled and that
                // exception leaves `test`.
                coroutineScope {
                    val live = async { client.fetchLiveStreams() }
                    val vod = async { client.fetchVODStreams() }
                    val series = async { client.fetchSeries() }
                    SourceTestResult(liveCount = live.await().size, vodCount = vod.await().size, seriesCount = series.await().size)
                }
            }
            AccountType.M3U -> {
                val urlStr = account.m3uURL
                    ?: throw M3UException(M3UError.MalformedPlaylist)
                val channels = M3UParser.fetchAndParse(urlStr, userAgent, httpClient)
                // An M3U playlist has no VOD or series here, so both counts are always 0.
                SourceTestResult(liveCount = channels.size, vodCount = 0, seriesCount = 0)
            }
        }
    }
}
