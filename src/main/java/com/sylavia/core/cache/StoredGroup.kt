package com.sylavia.core.cache

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A group: one title, a primary value, and its language/quality variants. */
@Serializable
data class StoredGroup(
    val id: String,
    @SerialName("t") val title: String,
    @SerialName("p") val primary: Int,
    @SerialName("v") val variants: List<StoredVariant>,
)
