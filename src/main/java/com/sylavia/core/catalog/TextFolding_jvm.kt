package com.sylavia.core.catalog

import java.text.Normalizer
import java.util.Locale

/**
 * NFD splits an accented letter into a base letter and nonspacing marks, which this removes, so
 * "é" becomes "e".
 */
private val combiningMarks = Regex("\\p{Mn}+")

/**
 * Lowercase with diacritics stripped — "Café" and "cafe" fold to the same key.
 *
 * Deterministic and locale-independent: it folds identically regardless of the JVM's default
 * locale.
 */
internal fun foldDiacriticsAndCase(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(combiningMarks, "")
        .lowercase(Locale.ROOT)
