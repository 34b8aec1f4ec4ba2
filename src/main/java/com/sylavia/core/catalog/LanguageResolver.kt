package com.sylavia.core.catalog

import com.sylavia.core.model.Category

/**
 * Resolves an item's filtering language (see [resolveFilterLanguage]/[categoryFilterLanguages]
 * below) and checks an item's language against a preferred one ([matchesPreferred]).
 */
object LanguageResolver {

    /**
     * Each category's filtering language, parsed from its own name via
     * [LanguageTagParser.parseCategoryName]; categories without one are left out. The first
     * category wins on duplicate ids.
     */
    fun categoryFilterLanguages(categories: List<Category>): Map<String, String> =
        buildMap {
            for (category in categories) {
                // Categories whose name has no parsed language are skipped, so lookups for them
                // return null.
                val lang = LanguageTagParser.parseCategoryName(category.name) ?: continue
                // putIfAbsent keeps the first category for a repeated id.
                putIfAbsent(category.id, lang)
            }
        }

    /**
     * An item's filtering language: its own title's language first, falling back to its
     * category's parsed language only when its own title carries no language marker at all
     * (e.g. "Harry Potter" inside an "(ES)" category) - never overrides a title that itself
     * names a language (e.g. "Harry Potter (FR)" inside an "(ES)" category).
     */
    fun resolveFilterLanguage(
        titleInfo: TitleLanguageInfo,
        categoryId: String,
        categoryFilterLanguages: Map<String, String>
    ): String? = titleInfo.filterLanguage ?: categoryFilterLanguages[categoryId]

    /**
     * Whether [language] satisfies a user's [preferred] one - an exact match OR a
     * '/'-separated multi-value like "ES/IT" containing it.
     */
    fun matchesPreferred(language: String?, preferred: String): Boolean =
        when {
            // An item with no language never matches any preference.
            language == null -> false
            // Splitting matches whole tokens only. "ES/IT" satisfies "IT", but "ES/IT" as the
            // preference doesn't match plain "ES".
            language == preferred -> true
            else -> preferred in language.split('/')
        }
}
