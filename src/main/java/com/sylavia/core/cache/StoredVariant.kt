/*
 * Holds one variant's index, its optional language, filter language and quality, and a quality
 * rank that defaults to zero when absent.
 */
package com.sylavia.core.cache

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoredVariant(
    @SerialName("i") val index: Int,
    @SerialName("l") val language: String? = null,
    @SerialName("f") val filterLanguage: String? = null,
    @SerialName("q") val quality: String? = null,
    @SerialName("r") val qualityRank: Int = 0,
)
