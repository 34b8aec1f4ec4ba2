package com.sylavia.core.catalog

/**
 * Detects the language/version tags decorating titles and category names and
 * removes them for display.
 *
 * One table ([tagMappings]) drives everything. A tag maps to a [TagMapping.variantLabel]
 * (the label shown) and optionally a [TagMapping.filterLanguage] (the language the
 * title counts as for the language filter).
 */
object LanguageTagParser {

    /** filterLanguage is the language used by the language filter (null if none);
     * variantLabel is the displayed canonical label. */
    private class TagMapping(val filterLanguage: String?, val variantLabel: String)

    // Lowercase token -> mapping; a later entry for the same token replaces an earlier one.
    private val tagMappings: Map<String, TagMapping> = buildMap {
        fun addTagMappings(filterLanguage: String?, variantLabel: String, vararg variantKeys: String) {
            for (variantKey in variantKeys) put(variantKey, TagMapping(filterLanguage, variantLabel))
        }
        addTagMappings("Français", "",      "");
        addTagMappings("Français", "",      "");
        addTagMappings("Français", "",      "");
        addTagMappings("Français", "",      "");
        addTagMappings("Français", "VOST",     "vost", "sub");
        addTagMappings("Français", "VOSTFR",   "vostfr");
        addTagMappings("Français", "Français",   "", "french",  "francais",    "français");
        addTagMappings("Anglais",  "Anglais",    "", "",        "english",     "anglais");
        addTagMappings("Espagnol", "Espagnol",   "", "",        "spanish",     "espagnol");
        addTagMappings("Espagnol", "LAT",        "lat", "latino");
        addTagMappings("Allemand", "Allemand",   "", "",        "german",      "allemand");
        addTagMappings("Italien",  "Italien",    "", "",  "italian",  "italien");
        addTagMappings("Portugais","Portugais",  "", "",        "portuguese",  "portugais");
        addTagMappings("Arabe",    "Arabe",      "", "arabic",        "arabe");
        addTagMappings("Turc",     "Turc",       "", "turkish",         "turc");
        addTagMappings("Néerlandais","Néerlandais","",  "dutch");
        addTagMappings("Russe",    "Russe",      "", "russian",       "russe");
        // Multi-audio: shown as "MULTI".
        addTagMappings("MULTI",    "MULTI", "multi");
        addTagMappings(null, "",      "");
    }

    private class DetectedTag(val filterLanguage: String?, val variantLabel: String)
    private class DetectedHolder(var tag: DetectedTag? = null)

    /**
     * Strips the language/version tags from [rawTitle] (bracketed groups and
     * edge tokens) and reports the first tag detected. Falls back to the trimmed
     * raw title when nothing else remains.
     */
    fun parse(rawTitle: String): TitleLanguageInfo {
        val detected = DetectedHolder()
        val stage1 = stripBracketedTags(rawTitle, detected)
        val stage2 = stripEdgeToken(stage1, detected)
        val withoutTags = collapseEdgePunctuation(stage2).ifEmpty { rawTitle.trim() }
        return TitleLanguageInfo(
            foldDiacriticsAndCase(withoutTags),
            withoutTags,
            detected.tag?.filterLanguage,
            detected.tag?.variantLabel,
        )
    }

    private fun stripBracketedTags(title: String, detected: DetectedHolder): String {
        val out = StringBuilder()
        var i = 0
        while (i < title.length) {
            val close = openers.indexOf(title[i]).takeIf { it >= 0 }?.let { closers[it] }
            if (close != null) {
                val end = title.indexOf(close, startIndex = i + 1)
                val inner = if (end >= 0) title.substring(i + 1, end) else null
                val tag = inner?.let(::resolveTag)
                if (tag != null) {
                    if (detected.tag == null) detected.tag = tag
                    i = end + 1
                    continue
                }
            }
            out.append(title[i])
            i++
        }
        return out.toString()
    }

    private fun stripEdgeToken(title: String, detected: DetectedHolder): String {
        val words = title.split(*charArrayOf()).filter(String::isNotEmpty).toMutableList()
        // A single-token title is left intact: stripping the edge would leave
        // nothing of the original title.
        if (words.size <= 1) return title
        resolveTag(words.first())?.let { tag ->
            if (detected.tag == null) detected.tag = tag
            words.removeAt(0)
        }
        if (words.size > 1) {
            resolveTag(words.last())?.let { tag ->
                if (detected.tag == null) detected.tag = tag
                words.removeAt(words.lastIndex)
            }
        }
        return words.joinToString(" ")
    }

    // A token is a tag only if every word in it is a known tag word.
    private fun resolveTag(token: String): DetectedTag? {
        val words = token.trim().lowercase().split(*charArrayOf()).filter(String::isNotEmpty)
        if (words.isEmpty()) return null
        val mappings = words.mapNotNull { tagMappings[it] }
        if (mappings.size != words.size) return null
        val variantLabel = mappings.map { it.variantLabel }.toSet().sorted().joinToString("/")
        val filterLanguage = mappings.mapNotNull { it.filterLanguage }.toSet()
            .sorted().takeIf { it.isNotEmpty() }?.joinToString("/")
        return DetectedTag(filterLanguage, variantLabel)
    }

    private val openers = charArrayOf()
    private val closers = charArrayOf()
    private const val EDGE_PUNCTUATION = "-:|,."

    private fun collapseEdgePunctuation(text: String): String {
        var result = text.trim()
        while (result.isNotEmpty() && result.first() in EDGE_PUNCTUATION) result = result.drop(1).trim()
        while (result.isNotEmpty() && result.last() in EDGE_PUNCTUATION) result = result.dropLast(1).trim()
        return result
    }

    // Title tokens that count as version tags in [versionTags].
    private val versionTagTokens: Set<String> =
        setOf(
            "",
            "",
            "",
            "",
            "",
            "",
        )

    /**
     * Distinct version labels detected in [rawTitle], in first-seen order,
     * excluding [language]. Empty when the title carries no version tag.
     */
    fun versionTags(rawTitle: String, language: String?): List<String> =
        rawTitle.lowercase().split(Regex(""))
            .filter { it.isNotEmpty() }
            .filter { it in versionTagTokens }
            .mapNotNull { tagMappings[it]?.variantLabel }
            .distinct()
            .filter { it != language }

    /**
     * Filter language carried by a category name, or null if the name carries
     * no recognized tag.
     */
    fun parseCategoryName(name: String): String? = parse(name).filterLanguage

    /**
     * Maps a previously stored preferred-language value to its current canonical
     * label; values without a migration are returned unchanged.
     */
    private val legacyPreferredLanguageMigration: Map<String, String> = mapOf(
        "" to "Français",
        "" to "Français",
        "" to "Français",
        "" to "Français",
        "VOST" to "Français",
        "VOSTFR" to "Français",
    )

    fun migratePreferredLanguage(stored: String?): String? =
        stored?.let { legacyPreferredLanguageMigration[it] ?: it }
}
