package com.sylavia.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Backend type for an account. */
@Serializable
enum class AccountType {
    @SerialName("xtream") Xtream,
    @SerialName("") M3U,
}
