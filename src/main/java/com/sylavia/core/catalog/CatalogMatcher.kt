package com.sylavia.core.catalog

/**
 * Matches TMDB search results to IPTV catalog items by title key.
 * Uses [VodTitleParser.parse] so TMDB titles and catalog titles get the same key.
 */
object CatalogMatcher {

    /**
     * Catalog keys and TMDB keys must both come from this function, or lookups in an index built
     * from it will miss.
     */
    fun matchKey(title: String): String = VodTitleParser.parse(title).titleKey

    /**
     * Key for an already clean display title (e.g. "Ford v Ferrari (2019)"). Unlike [matchKey],
     * it does not run the raw-title parsing of [VodTitleParser.parse]; it only strips a trailing
     * release year "(1999)" and then a trailing uppercase two-letter code "(US)" before
     * normalizing. Any other trailing parenthetical is left intact.
     */
    fun displayTitleKey(displayTitle: String): String {
        var t = displayTitle.trim()
        // Strip a trailing release-year suffix "(19xx)"/"(20xx)" specifically - not any trailing
        // parenthetical.
        if (t.endsWithParenthesized(4)) {
            // For "Ford v Ferrari (2019)" this yields "2019"; dropLast(6) removes "(2019)" and
            // trimEnd removes the space.
            val inner = t.substring(t.length - 5, t.length - 1)
            if (inner.all { it.isDigit() } && (inner.startsWith("19") || inner.startsWith("20"))) {
                t = t.dropLast(6).trimEnd()
            }
        }
        // Strip an all-uppercase 2 letter code "(US)" - not any trailing parenthetical.
        if (t.endsWithParenthesized(2)) {
            val inner = t.substring(t.length - 3, t.length - 1)
            if (inner.all { it in 'A'..'Z' }) {
                t = t.dropLast(4).trimEnd()
            }
        }
        return VodTitleInfo.normalizedTitle(t)
    }

    // True if this string ends with " (...)" where "..." is exactly [innerLength] characters long.
    private fun String.endsWithParenthesized(innerLength: Int): Boolean =
        length > innerLength + 3 && endsWith(")") && this[length - innerLength - 2] == '(' &&
            this[length - innerLength - 3] == ' '

    fun <T> buildIndex(
        titles: List<Pair<String, T>>,
        keyOf: (String) -> String = ::matchKey
    ): Map<String, T> =
        titles.mapNotNull { (name, item) ->
            val key = keyOf(name)
            // Titles that normalize to an empty key are dropped so they don't all collide on "".
            if (key.isEmpty()) null else key to item
        }.distinctBy { it.first }.toMap()

    fun matchVOD(tmdbTitle: String, index: Map<String, VODGroup>): VODGroup? =
        index[matchKey(tmdbTitle)]

    fun matchSeries(tmdbTitle: String, index: Map<String, SeriesGroup>): SeriesGroup? =
        index[matchKey(tmdbTitle)]
}
