/*
 * Bundles variants of one series under a shared id and title; the primary variant supplies the
 * category.
 */
package com.sylavia.core.catalog

import kotlinx.serialization.Serializable

@Serializable
data class SeriesGroup(
    val id: String,
    val title: String,
    val primary: SeriesVariant,
    val variants: List<SeriesVariant>,
) {
    val categoryId: String get() = primary.series.categoryId
    /**
     * Duplicates collapse in first-seen order, and null can appear as an entry for variants
     * without a language.
     */
    val languages: List<String?> get() = variants.map { it.language }.distinct()
    /**
     * A null language matches only variants whose language is null; results are ordered ascending
     * by StreamQuality.preference of each rank.
     */
    fun qualitiesOf(language: String?): List<SeriesVariant> =
        variants.filter { it.language == language }.sortedBy { StreamQuality.preference(it.qualityRank) }
}
