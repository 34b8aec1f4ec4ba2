package com.sylavia.core.sync

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/** Base URL of the account API. */
const val ACCOUNT_API_BASE: String = "https://account.media-service.example"

/**
 * Lenient so that unknown keys or loosely formatted responses are not a hard
 * deserialisation failure.
 */
internal val accountJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * True iff [text] is an `https://` URL whose host is exactly `stripe.com` or a
 * subdomain of it.
 */
fun isStripeHttpsUrl(text: String): Boolean {
    // Text that does not parse as a URL returns false instead of throwing.
    val url = runCatching { Url(text) }.getOrNull() ?: return false
    if (url.protocol != URLProtocol.HTTPS) return false
    val host = url.host.lowercase()
    // The leading dot means only real subdomains match, so a host like "notstripe.com" is
    // rejected.
    return host == "stripe.com" || host.endsWith(".stripe.com")
}

/**
 * Runs one HTTP call and resolves it to `(status, body)`. Cancellation,
 * [BillingException] and [QRLoginException] pass through unchanged; any other
 * failure is replaced by [network]. HTTP error statuses are returned, not thrown.
 */
internal suspend fun call(
    network: Exception,
    block: suspend () -> HttpResponse,
): Pair<Int, String> {
    return try {
        val response = block()
        // The body is read inside the try, so a failure while reading it also becomes network.
        response.status.value to response.bodyAsText()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (billing: BillingException) {
        throw billing
    } catch (qrLogin: QRLoginException) {
        throw qrLogin
    } catch (_: Exception) {
        throw network
    }
}
