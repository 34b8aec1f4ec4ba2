/*
 * Holds a QR login id and secret and builds the link string from them. It also parses scanned text
 * back into a payload, giving null for anything unfit.
 */
package com.sylavia.core.sync

import io.ktor.http.Url

data class QRLoginPayload(
    val id: String,
    val secret: String,
) {
    val url: String
        get() = "$BASE_URL/qr/$id/$secret"

    companion object {
        private const val BASE_URL = "https://account.media-app.example"
        private val uuid = Regex("")

        /**
         * Returns null when the trimmed text fails to parse as a URL, because runCatching turns
         * the thrown error into null. It also returns null when the host differs from the base
         * host.
         */
        fun fromScanned(text: String): QRLoginPayload? {
            val url = runCatching { Url(text.trim()) }.getOrNull() ?: return null
            if (url.host != Url(BASE_URL).host) return null
            val parts = url.encodedPath.trim(*charArrayOf()).split(*charArrayOf())
            // Accepts the secret either as the last path segment or as the URL fragment.
            return when {
                parts.size == 3 && parts[0] == "" && uuid.matches(parts[1]) && parts[2].isNotEmpty() ->
                    QRLoginPayload(parts[1], parts[2])
                parts.size == 2 && parts[0] == "" && uuid.matches(parts[1]) && url.fragment.isNotEmpty() ->
                    QRLoginPayload(parts[1], url.fragment)
                else -> null
            }
        }
    }
}
