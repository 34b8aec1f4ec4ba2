/*
 * Serializable record of one series variant, tagged by language and an optional quality label
 * whose rank defaults to 0.
 */
package com.sylavia.core.catalog

import com.sylavia.core.model.Series
import kotlinx.serialization.Serializable

@Serializable
data class SeriesVariant(
    val id: String,
    val series: Series,
    val language: String?,
    val filterLanguage: String?,
    val quality: String? = null,
    val qualityRank: Int = 0,
)
