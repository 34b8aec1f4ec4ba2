package com.sylavia.core.catalog

import kotlinx.serialization.Serializable

/** A movie title with every quality/language copy of it folded into one card. */
@Serializable
data class VODGroup(
    val id: String,
    val title: String,
    /** The copy a plain play should use. */
    val primary: VODVariant,
    val variants: List<VODVariant>,
) {
    /**
     * Read from the primary copy only, so the category of any other variant never changes this
     * value.
     */
    val categoryId: String get() = primary.channel.categoryId

    /** The distinct languages this title has at least one copy in. */
    val languages: List<String?> get() = variants.map { it.language }.distinct()

    /** Every copy in [language], most preferred quality first. */
    fun qualitiesOf(language: String?): List<VODVariant> =
        variants.filter { it.language == language }
            .sortedBy { StreamQuality.preference(it.qualityRank) }
}
