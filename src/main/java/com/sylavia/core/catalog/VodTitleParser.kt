package com.sylavia.core.catalog

import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Splits a raw VOD item name into its display title, release year, language info,
 * quality tags and region tag.
 */
object VodTitleParser {

    private val delimitedYear = Regex("")

    private val bareYear = Regex("")

    // The latest year accepted as a bare release year: the current UTC year plus one.
    private val latestYear = Clock.System.now()
        .toLocalDateTime(TimeZone.UTC).year + 1

    private val underscoreTag = Regex("")

    private val regionTag =
        Regex("", RegexOption.IGNORE_CASE)

    fun parse(rawName: String): VodTitleInfo {
        // Quality / source tokens found in the name are collected here and kept out of
        // the displayed title.
        val collectedQuality = mutableListOf<String>()
        var head = LiveChannelNameParser.replaceSuperscripts(rawName).trim()
        head = separateUnderscoreLanguage(head)
        head = stripQualityTags(head, collectedQuality)
        // Split out an embedded language tag first and parse the year from the cleaned
        // display title.
        val language = LanguageTagParser.parse(head)
        var title = stripQualityTags(language.displayTitle, collectedQuality)
        var year: Int? = null

        delimitedYear.find(title)?.takeIf { it.groupValues.size > 3 }?.let { match ->
            // Fall back to the third group when the second one is empty.
            year = (match.groupValues[2].ifEmpty { match.groupValues[3] }).toInt()
            title = match.groupValues[1]
        } ?: bareYear.find(title)?.takeIf { it.groupValues.size > 2 }?.let { match ->
            val token = match.groupValues[2].toInt()
            if (token <= latestYear) {
                year = token
                title = match.groupValues[1]
            }
        }

        // Drop quality tags left over after removing the year.
        title = stripQualityTags(title, collectedQuality).trim(*charArrayOf())
        // Split off a region tag, if any.
        var region: String? = null
        regionTag.find(title)?.takeIf { it.groupValues.size > 2 }?.let { match ->
            region = match.groupValues[2].uppercase()
            title = match.groupValues[1]
        }
        // If stripping emptied the name, fall back to the language-stripped display title.
        val displayTitle = title.ifEmpty { language.displayTitle }

        val quality = collectedQuality.map { StreamQuality.normalize(it) }.distinct()
        val maxRank = quality.mapNotNull { StreamQuality.rank(it) }.let(StreamQuality::combinedRank)
        return VodTitleInfo(
            title = displayTitle,
            year = year,
            language = language,
            quality = quality.joinToString(" ").ifEmpty { null },
            qualityRank = maxRank,
            region = region,
        )
    }

    /**
     * If the underscore tag holds a language variant, rewrites the name as the text before
     * it followed by the tag in brackets, so [LanguageTagParser] can lift it.
     */
    private fun separateUnderscoreLanguage(text: String): String {
        underscoreTag.find(text)?.takeIf { it.groupValues.size > 2 }?.let { match ->
            val inner = match.groupValues[2]
            if (LanguageTagParser.parse("[" + inner + "").variantLabel != null) {
                return match.groupValues[1] + " [$inner]"
            }
        }
        return text
    }

    /**
     * Removes matched groups whose tokens are all quality markers, plus quality tokens at
     * either end of the name, recording each removed marker in [found].
     */
    private fun stripQualityTags(text: String, found: MutableList<String>): String {
        val withoutRuns = Regex("")
            .replace(text) { run ->
                val tokens = run.groupValues.getOrElse(1) { "" }.split(*charArrayOf()).filter { it.isNotEmpty() }
                when {
                    tokens.isEmpty() -> run.value
                    tokens.all(StreamQuality::isToken) -> {
                        found.addAll(tokens)
                        " "
                    }
                    else -> run.value
                }
            }
        val words = withoutRuns.split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList()
        // Move quality tokens at the very start of the name aside.
        val leadingQuality = mutableListOf<String>()
        while (words.size > 1 && StreamQuality.isToken(words.first())) {
            leadingQuality += words.removeAt(0)
        }
        val trailingQuality = ArrayDeque<String>()
        // Peel words off the tail, keeping the quality tokens among them, until a non-quality
        // word containing a character outside the accepted set is reached.
        while (words.size > 1) {
            val last = words.last()
            if (StreamQuality.isToken(last)) {
                words.removeAt(words.lastIndex)
                trailingQuality.addFirst(last)
            } else if (last.any { it !in "" }) {
                break
            } else {
                words.removeAt(words.lastIndex)
            }
        }
        found.addAll(leadingQuality)
        found.addAll(trailingQuality)
        return words.joinToString(" ")
    }
}
