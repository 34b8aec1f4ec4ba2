/*
 * Stores a serializable named account with its update time, and derives a default display name
 * from the account's type.
 */
package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class IPTVSource(
    val id: String,
    val name: String,
    val account: Account,
    val updatedAt: Instant,
) {
    companion object {
        fun defaultName(account: Account): String = when (account.type) {
            // A missing URL or a URL without a host falls back to the fixed label.
            AccountType.M3U -> account.m3uURL?.let(::urlHost) ?: "Playlist M3U"
            AccountType.Xtream -> {
                val host = account.host ?: "Xtream"
                // A port of 8080 gives "host:8080"; with no port only the host remains.
                val port = account.port?.let { ":$it" }.orEmpty()
                "$host$port"
            }
        }
    }
}
