package com.sylavia.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Saved Xtream / M3U account.
 */
@Serializable
data class Account(
    val type: AccountType,
    val host: String? = null,
    val port: Int? = null,
    val username: String? = null,
    val password: String? = null,
    @SerialName("") val m3uURL: String? = null,
)
