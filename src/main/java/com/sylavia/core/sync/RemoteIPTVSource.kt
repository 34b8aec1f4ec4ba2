/*
 * Converts IPTV sources between the in-memory model and a serializable row tagged with a user id,
 * storing the account type as the string "xtream" or "m3u". from flattens the account into
 * nullable columns, filling only those of its type, and toSource rebuilds the account from that
 * string.
 */
package com.sylavia.core.sync

import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.IPTVSource
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remote form of an [IPTVSource]. Field names are serialized in snake_case.
 */
@Serializable
data class RemoteIPTVSource(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("account_type") val accountType: String,
    val host: String? = null,
    val port: Int? = null,
    val username: String? = null,
    val password: String? = null,
    @SerialName("m3u_url") val m3uUrl: String? = null,
    @SerialName("updated_at") val updatedAt: Instant,
) {
    /** Reconstruct the in-memory model; discard rows with unknown encoding. */
    fun toSource(): IPTVSource? {
        // Only "xtream" and "m3u" map to an account; any other string, or an "m3u" row with a null
        // m3uUrl, makes toSource return null instead of throwing.
        val account = when (accountType) {
            "xtream" -> Account(
                type = AccountType.Xtream,
                host = host,
                port = port,
                username = username,
                password = password,
            )
            "m3u" -> Account(
                type = AccountType.M3U,
                m3uURL = m3uUrl ?: return null,
            )
            else -> return null
        }
        // userId is not carried into the model, so from needs it passed again.
        return IPTVSource(
            id = id,
            name = name,
            account = account,
            updatedAt = updatedAt,
        )
    }

    companion object {
        fun from(source: IPTVSource, userId: String): RemoteIPTVSource {
            // Every non-Xtream type is written as "m3u".
            val isXtream = source.account.type == AccountType.Xtream
            // Columns of the other type are nulled, so an Xtream row has no m3uUrl and an M3U row
            // has no host, port or credentials.
            return RemoteIPTVSource(
                id = source.id,
                userId = userId,
                name = source.name,
                accountType = if (isXtream) "xtream" else "m3u",
                host = if (isXtream) source.account.host else null,
                port = if (isXtream) source.account.port else null,
                username = if (isXtream) source.account.username else null,
                password = if (isXtream) source.account.password else null,
                m3uUrl = if (!isXtream) source.account.m3uURL else null,
                updatedAt = source.updatedAt,
            )
        }
    }
}
