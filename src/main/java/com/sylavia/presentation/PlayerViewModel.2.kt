package com.sylavia.presentation

import com.sylavia.presentation.i18n.Strings

internal fun qualityLabels(items: List<QualityVariantItem>, strings: Strings): Map<String, String> {
    val base = items.associate {
        it.contentId to ((it.quality ?: strings.qualityDefault) + if (it.isBackup) " (${strings.qualityBackup})" else "")
    }
    // Counted over base, which is keyed by id, so a repeated contentId counts only once.
    val counts = base.values.groupingBy { it }.eachCount()
    val seen = mutableMapOf<String, Int>()
    // Labels that occur more than once get a running number appended
    return items.associate {
        val label = base.getValue(it.contentId)
        // merge starts at 1 and adds 1 per repeat, so two "HD" items become "HD 1" and "HD 2" in
        // list order. The first occurrence is numbered too.
        it.contentId to if (counts.getValue(label) > 1) "$label ${seen.merge(label, 1, Int::plus)}" else label
    }
}

internal fun versionLabels(versions: List<Triple<String, String?, String?>>, strings: Strings): Map<String, String> {
    val base = versions.associate { (id, language, quality) ->
        val languageLabel = if (language == null) strings.originalVersion else strings.contentLanguage(language) ?: strings.originalVersion
        id to listOfNotNull(languageLabel, quality).joinToString(" · ")
    }
    val counts = base.values.groupingBy { it }.eachCount()
    val seen = mutableMapOf<String, Int>()
    // Labels that occur more than once get a running number appended
    return versions.associate { (id, _, _) ->
        val label = base.getValue(id)
        id to if (counts.getValue(label) > 1) "$label ${seen.merge(label, 1, Int::plus)}" else label
    }
}
