package com.sylavia.presentation

import com.sylavia.core.catalog.LanguageTagParser
import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.WatchProgress
import com.sylavia.core.network.XtreamClient
import io.ktor.client.HttpClient

/**
 * Returns null unless the account is Xtream and host, port, username and password are all set.
 */
private fun Account.xtreamClient(userAgent: String?, httpClient: HttpClient?): XtreamClient? {
    if (type != AccountType.Xtream) return null
    val h = host ?: return null
    val p = port ?: return null
    val u = username ?: return null
    val pw = password ?: return null
    return XtreamClient(
        host = h,
        port = p,
        username = u,
        password = pw,
        userAgent = userAgent,
        httpClient = httpClient,
    )
}

private fun String?.splitList(): List<String> =
    this?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

private fun String?.xtreamStars(): Double? {
    // Zero, negative or unparsable ratings yield null. Values above 5 are halved, e.g. 8.4 becomes
    // 4.2.
    val r = this?.toDoubleOrNull()?.takeIf { it > 0.0 } ?: return null
    return if (r > 5.0) r / 2.0 else r // Xtream /10 scale → /5
}

/** "1h34" / "47 min". */
fun formattedDuration(seconds: Int): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    // Leftover seconds are dropped: 5640 gives "1h34", 2820 gives "47 min".
    return if (h > 0) "${h}h${m.toString().padStart(2, '0')}" else "$m min"
}

/**
 * Version label: the language tags of the name plus the quality, joined with " · ".
 * Empty → null so the row can be hidden entirely.
 */
fun versionDetail(rawName: String, language: String?, quality: String?): String? {
    val tags = (LanguageTagParser.versionTags(rawName, language) + listOfNotNull(quality))
        .joinToString(" · ")
    return tags.ifEmpty { null }
}

/** "S02 E05" (zero-padded). */
fun episodeCode(season: Int, episodeNumber: Int): String =
    "S${season.toString().padStart(2, '0')} E${episodeNumber.toString().padStart(2, '0')}"

/**
 * Series-first label for series progress rows: "Lupin — S02 E05" (title may hold the
 * bare episode name).
 */
val WatchProgress.displayTitle: String
    get() {
        val series = seriesTitle ?: return title
        val season = season
        val episode = episodeNumber
        if (season != null && episode != null) return "$series — ${episodeCode(season, episode)}"
        // Prevents repeating the series name when the title already begins with it.
        return if (title.startsWith(series)) title else "$series — $title"
    }

/** Secondary text for an in-progress row. */
fun formatResumeTime(positionSeconds: Double): String {
    val total = positionSeconds.toLong().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    // Negative positions count as zero. Anything under one minute, including zero, still shows "1
    // min".
    return if (h > 0) "${h}h${m.toString().padStart(2, '0')}" else "${m.coerceAtLeast(1)} min"
}
