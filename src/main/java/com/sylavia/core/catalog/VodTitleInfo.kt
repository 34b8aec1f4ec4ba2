/*
 * Describes a parsed title with a display string and a comparison key, made by passing the title
 * through foldDiacriticsAndCase, then turning each run of punctuation or whitespace into one space
 * and trimming.
 */
package com.sylavia.core.catalog

data class VodTitleInfo(
    val title: String,
    val year: Int?,
    val language: TitleLanguageInfo,
    val quality: String?,
    val qualityRank: Int,
    val region: String? = null
) {
    val titleKey: String get() = normalizedTitle(title)

    /**
     * Null parts are dropped: title Heat, year 1995, no region gives Heat (1995).
     */
    val displayTitle: String
        get() = listOfNotNull(title, region?.let { "($it)" }, year?.let { "($it)" }).joinToString(" ")

    companion object {
        private val punctuation = Regex("[\\s\\-–—_:;.,'’!?·/\\\\]+")

        fun normalizedTitle(title: String): String =
            foldDiacriticsAndCase(title)
                .replace(punctuation, " ")
                .trim()
    }
}
