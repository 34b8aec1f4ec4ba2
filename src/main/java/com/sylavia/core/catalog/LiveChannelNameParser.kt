package com.sylavia.core.catalog

/**
 * Derives the grouping key for a live channel from its raw provider name, so that
 * backup streams, regional variants, and quality variants of one network collapse together.
 *
 * Trailing quality, backup and language tokens are stripped from the right end of the name.
 * Superscripts are folded into their base characters first. A leading region prefix is
 * captured as the variant's region.
 */
internal object LiveChannelNameParser {

    private val backupTokens = setOf("", "", "", "", "")

    private val languageTokens =
        setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

    // Superscript / modifier letters and digits mapped to their base characters.
    private val superscripts = mapOf(
        'ᴬ' to 'A', 'ᴮ' to 'B',
        'ᴰ' to 'D', 'ᴱ' to 'E', 'ᴳ' to 'G', 'ᴴ' to 'H', 'ᴵ' to 'I', 'ᴶ' to 'J', 'ᴷ' to 'K',
        'ᴸ' to 'L', 'ᴹ' to 'M', 'ᴺ' to 'N', 'ᴼ' to 'O', 'ᴾ' to 'P', 'ᴿ' to 'R', 'ᵀ' to 'T',
        'ᵁ' to 'U', 'ⱽ' to 'V', 'ᵂ' to 'W',
        'ˢ' to 'S', 'ᶠ' to 'F', 'ᶜ' to 'C', 'ˣ' to 'X',
        '⁰' to '0', '¹' to '1', '²' to '2', '³' to '3', '⁴' to '4',
        '⁵' to '5', '⁶' to '6', '⁷' to '7', '⁸' to '8', '⁹' to '9',
    )

    private val bracketPrefix =
        Regex("")
    private val dashPrefix =
        Regex("")

    fun parse(rawName: String): LiveNameInfo {
        val name = replaceSuperscripts(rawName).trim()

        // Leading region prefix: taken only when the code contains a letter and the rest
        // of the name holds at least one word that is not a tag token.
        var afterPrefix = name
        var prefixRegion: String? = null
        val prefixMatch = (bracketPrefix.find(name) ?: dashPrefix.find(name))?.takeIf { it.groupValues.size > 2 }
        if (prefixMatch != null) {
            val codeRaw = prefixMatch.groupValues[1].trim()
            val restWords = prefixMatch.groupValues[2].split(*charArrayOf()).filter { it.isNotEmpty() }
            var letters = false
            for (c in codeRaw) if (c.isLetter()) { letters = true; break }
            if (letters && restWords.any { !isTagToken(it) }) {
                prefixRegion = codeRaw.uppercase()
                afterPrefix = prefixMatch.groupValues[2]
            }
        }

        // Strip trailing tag tokens (right to left). Stops at the first non-tag token
        // or at a second language token; at least one token is always kept.
        val tokens = afterPrefix.split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList()
        val qualityTokens = ArrayDeque<String>()
        val qualityRanks = ArrayList<Int>()
        var isBackup = false
        var language: String? = null
        while (tokens.size > 1) {
            val tok = tokens.last().trim(*charArrayOf()).uppercase()
            if (tok.isNotEmpty()) {
                if (StreamQuality.isToken(tok)) {
                    qualityTokens.addFirst(tok)   // keeps the original left-to-right order
                    qualityRanks.add(StreamQuality.rank(tok) ?: 0)
                } else if (tok in backupTokens) {
                    isBackup = true
                } else {
                    if (tok !in languageTokens || language != null) break
                    language = tok
                }
            }
            tokens.removeAt(tokens.lastIndex)
        }

        val baseRaw = tokens.joinToString(" ").trim(*charArrayOf())
        val baseFinal = baseRaw.ifEmpty { rawName.trim() } // never empty

        val grouping = foldDiacriticsAndCase(baseFinal)
        val quality = qualityTokens.joinToString(" ").ifEmpty { null }
        val rank = StreamQuality.combinedRank(qualityRanks)

        return LiveNameInfo(
            groupingKey = grouping,
            title = baseFinal,
            region = prefixRegion,
            language = language,
            quality = quality,
            qualityRank = rank,
            isBackup = isBackup,
        )
    }

    private fun isTagToken(word: String): Boolean {
        val tok = word.trim(*charArrayOf()).uppercase()
        return StreamQuality.isToken(tok) || tok in backupTokens || tok in languageTokens
    }

    /** Replaces superscript letters/digits with base characters so words stay contiguous. */
    internal fun replaceSuperscripts(text: String): String {
        if (text.none { it in superscripts }) return text
        val out = StringBuilder(text.length + 4)
        var prevSuper = false
        for (c in text) {
            val base = superscripts[c]
            if (base != null) {
                if (!prevSuper && out.isNotEmpty() && out.last() != ' ') out.append(' ')
                out.append(base)
                prevSuper = true
            } else {
                out.append(c)
                prevSuper = false
            }
        }
        return out.toString()
    }
}
