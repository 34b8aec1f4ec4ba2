package com.sylavia.core.network

import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json

/**
 * Lenient JSON decoder for network responses.
 *
 * - `ignoreUnknownKeys` drops fields not in the schema.
 * - `isLenient` tolerates unquoted keys and string values.
 * - `coerceInputValues` maps explicit `null` to the property default
 *   when an alternative default exists.
 * - `explicitNulls = false` omits null fields from serialized output.
 */
val lenientJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    // This also replaces unknown enum values with the property default.
    coerceInputValues = true
    explicitNulls = false
}

/**
 * Creates the HTTP client.
 *
 * - `expectSuccess = false`: non-2xx responses are returned rather than
 *   thrown as [io.ktor.client.plugins.ResponseException].
 * - 15 s connect / 60 s socket timeout.
 *
 * The engine is provided by the platform. See `Http.android.kt`.
 */
fun createHttpClient() = platformHttpClient {
    // Callers must check the status themselves, because a 404 or 500 comes back as a normal
    // response.
    expectSuccess = false
    install(HttpTimeout) {
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 60_000
    }
}

/**
 * Apply a custom `User-Agent` header if the user has configured one.
 *
 * @param userAgent User-supplied UA string; if null or blank, the platform
 *   default UA is kept.
 */
fun HttpRequestBuilder.applyUserAgent(userAgent: String?) {
    // A whitespace-only value counts as unset and never overrides the default.
    if (!userAgent.isNullOrBlank()) {
        header(HttpHeaders.UserAgent, userAgent)
    }
}
