/*
 * Turns loosely typed Xtream JSON responses into the app's models: series details with their
 * episodes, VOD details, and short EPG programme lists. Fields are read through flexibleString and
 * flexibleInt, which accept a value sent either as a JSON string or as a number. A root or section
 * with the wrong shape yields empty defaults, and an entry that lacks a required field is skipped
 * instead of throwing. Image fields go through resolveXtreamImageURL, and text fields through
 * nonEmptyXtreamValue, so blank strings become null.
 */
package com.sylavia.core.network

import com.sylavia.core.model.EPGProgram
import com.sylavia.core.model.Episode
import com.sylavia.core.model.SeriesDetails
import com.sylavia.core.model.VODDetails
import java.nio.charset.CharacterCodingException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * String primitives are returned verbatim. For bare numbers, a whole double loses its fraction, so
 * 12.0 gives "12". A value of 12.5, or one at or above 1e15, keeps its original text.
 */
fun JsonElement?.flexibleString(): String? {
    val prim = this as? JsonPrimitive ?: return null
    if (prim is JsonNull) return null
    val content = prim.content
    if (!prim.isString) {
        // Integer literals are re-rendered through Long, so the text always matches Long.toString.
        content.toLongOrNull()?.let { return it.toString() }
        content.toDoubleOrNull()?.let { d ->
            return if (d % 1.0 == 0.0 && kotlin.math.abs(d) < 1e15) d.toLong().toString()
            else content
        }
    }
    return content
}

/**
 * Tries a whole-int parse first, then truncates a decimal toward zero, so "7.9" gives 7 and "-7.9"
 * gives -7.
 */
fun JsonElement?.flexibleInt(): Int? {
    val str = flexibleString() ?: return null
    return str.toIntOrNull() ?: str.toDoubleOrNull()?.toInt()
}

// Returns the first candidate that, once trimmed, is a non-empty all-digit value
// that is not made up only of zeros; null if no candidate qualifies.
fun xtreamTmdbId(vararg candidates: String?): String? {
    return candidates.firstNotNullOfOrNull { candidate ->
        val trimmed = candidate?.trim()
        // trimStart('0') rejects "000". "0042" passes and is returned with its leading zeros kept.
        if (!trimmed.isNullOrEmpty() && trimmed.all { it.isDigit() } && trimmed.trimStart('0').isNotEmpty()) {
            trimmed
        } else {
            null
        }
    }
}

fun parseSeriesInfo(
    root: JsonElement,
    seriesId: String,
    credentials: XtreamCredentials,
): Pair<SeriesDetails, List<Episode>> {
    // A non-object root gives default details and no episodes, rather than failing.
    val obj = root as? JsonObject ?: return SeriesDetails() to emptyList()
    val info = obj["info"] as? JsonObject

    val details = if (info == null) {
        SeriesDetails()
    } else {
        SeriesDetails(
            coverURL = resolveXtreamImageURL(softString(info, "cover")),
            backdropURL = resolveXtreamImageURL(firstStringOrArrayValue(info, "backdrop_path")),
            plot = nonEmptyXtreamValue(softString(info, "plot")),
            cast = nonEmptyXtreamValue(softString(info, "cast")),
            director = nonEmptyXtreamValue(softString(info, "director")),
            genre = nonEmptyXtreamValue(softString(info, "genre")),
            releaseDate = nonEmptyXtreamValue(softString(info, "releasedate")),
            rating = nonEmptyXtreamValue(info["rating"].flexibleString()),
            tmdbId = nonEmptyXtreamValue(info["tmdb"].flexibleString()),
        )
    }

    // episodes may be keyed by season string or a flat array
    val episodeElements: List<JsonElement> = when (val eps = obj["episodes"]) {
        is JsonObject -> eps.values.flatMap {
            (it as? JsonArray)?.toList() ?: emptyList()
        }
        is JsonArray -> eps.flatMap { (it as? JsonArray)?.toList() ?: listOf(it) }
        else -> emptyList()
    }

    // In the flat-array form, nested arrays are flattened one level and other elements are kept as
    // they are. An episode without id or container_extension is dropped, because both are needed
    // to build its stream URL. A missing season or episode number becomes 0.
    val episodes = episodeElements.mapNotNull { elem ->
        val epObj = elem as? JsonObject ?: return@mapNotNull null
        val epId = epObj["id"].flexibleString() ?: return@mapNotNull null
        val ext = epObj["container_extension"].flexibleString() ?: return@mapNotNull null
        val epInfo = epObj["info"] as? JsonObject
        Episode(
            id = epId,
            seriesId = seriesId,
            title = epObj["title"].flexibleString() ?: "",
            streamURL = credentials.streamURL("series", epId, ext),
            season = epObj["season"].flexibleInt() ?: 0,
            episodeNumber = epObj["episode_num"].flexibleInt() ?: 0,
            thumbnailURL = resolveXtreamImageURL(epInfo?.let { softString(it, "movie_image") }),
        )
    }
    return details to episodes
}

fun parseVODInfo(root: JsonElement): VODDetails {
    // plot falls back to description only when plot is absent or unreadable. A blank plot string
    // stops the fallback and ends as null through nonEmptyXtreamValue.
    val info = (root as? JsonObject)?.get("info") as? JsonObject ?: return VODDetails()
    return VODDetails(
        coverURL = resolveXtreamImageURL(softString(info, "movie_image")),
        backdropURL = resolveXtreamImageURL(firstStringOrArrayValue(info, "backdrop_path")),
        plot = nonEmptyXtreamValue(softString(info, "plot") ?: softString(info, "description")),
        cast = nonEmptyXtreamValue(softString(info, "cast")),
        director = nonEmptyXtreamValue(softString(info, "director")),
        genre = nonEmptyXtreamValue(softString(info, "genre")),
        releaseDate = nonEmptyXtreamValue(softString(info, "releasedate")),
        rating = nonEmptyXtreamValue(info["rating"].flexibleString()),
        durationSeconds = info["duration_secs"].flexibleString()?.let { parseXtreamDurationSeconds(it) },
        imdbId = nonEmptyXtreamValue(softString(info, "imdb_id")),
        tmdbId = nonEmptyXtreamValue(info["tmdb_id"].flexibleString()),
    )
}

/**
 * A scalar is read through flexibleString. Otherwise the trimmed, non-empty primitive contents of
 * an array are joined with ", ", so ["A ", " ", "B"] yields "A, B". An object, or an array with no
 * usable entries, gives null.
 */
private fun softString(obj: JsonObject, key: String): String? {
    val element = obj[key] ?: return null
    element.flexibleString()?.let { return it }
    val strings = (element as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() } }
        ?: return null
    return strings.takeIf { it.isNotEmpty() }?.joinToString(", ")
}

private fun firstStringOrArrayValue(info: JsonObject, key: String): String? {
    val element = info[key]
    // Only the first array element is used, and an empty array gives null.
    return if (element is JsonArray) {
        element.firstOrNull().flexibleString()
    } else {
        element.flexibleString()
    }
}

fun resolveXtreamImageURL(raw: String?): String? {
    val value = nonEmptyXtreamValue(raw) ?: return null
    // Absolute http(s) URLs pass through unchanged. Any other value is treated as a path under the
    // "original" size, so "abc.jpg" becomes IMAGE_BASE_URL + "original/abc.jpg".
    if (value.startsWith("http://") || value.startsWith("https://")) return value
    val path = if (value.startsWith("/")) value else "/$value"
    return "${TMDBClient.IMAGE_BASE_URL}original$path"
}

fun nonEmptyXtreamValue(value: String?): String? = value?.takeIf { it.isNotBlank() }

fun parseXtreamDurationSeconds(raw: String): Int? {
    // "5400" gives 5400 and "5400.7" truncates to 5400. Non-numeric text gives null.
    return raw.toIntOrNull() ?: raw.toDoubleOrNull()?.toInt()
}

fun parseXtreamTimestamp(raw: String?): Instant? {
    // The value is read as epoch seconds, possibly fractional, so 1.5 becomes 1500 ms. Zero,
    // negative or non-numeric input returns null.
    val value = raw?.toDoubleOrNull() ?: return null
    if (value <= 0) return null
    return Instant.fromEpochMilliseconds((value * 1000).toLong())
}

@OptIn(ExperimentalEncodingApi::class)
fun parseShortEPG(root: JsonElement, timeZone: TimeZone): List<EPGProgram> {
    // A listing is kept only if start, end, title and id are all present and readable. channel_id
    // defaults to an empty string.
    val listings = ((root as? JsonObject)?.get("epg_listings") as? JsonArray) ?: return emptyList()
    return listings.mapNotNull { item ->
        val obj = item as? JsonObject ?: return@mapNotNull null
        val start = parseXtreamLocalDateTime(obj["start"].flexibleString(), timeZone) ?: return@mapNotNull null
        val end = parseXtreamLocalDateTime(obj["end"].flexibleString(), timeZone) ?: return@mapNotNull null
        val title = obj["title"].flexibleString()?.let { raw ->
            try {
                // Strict decoding makes invalid UTF-8 throw instead of being replaced silently, so
                // the fallback below can keep the raw title.
                Base64.decode(raw).decodeToString(throwOnInvalidSequence = true)
            } catch (_: IllegalArgumentException) {
                // Not valid base64 — keep the raw provider title.
                raw
            } catch (_: CharacterCodingException) {
                // Valid base64 may still decode to invalid text; keep the raw title as well.
                raw
            }
        } ?: return@mapNotNull null
        EPGProgram(
            id = obj["id"].flexibleString() ?: return@mapNotNull null,
            channelId = obj["channel_id"].flexibleString() ?: "",
            title = title,
            start = start,
            end = end,
        )
    }
}

private fun parseXtreamLocalDateTime(raw: String?, timeZone: TimeZone): Instant? {
    val value = raw?.trim() ?: return null
    return try {
        // Swapping the space for 'T' turns a space-separated date and time into ISO form, which is
        // then read as wall-clock time in the given timeZone. Malformed text yields null.
        LocalDateTime.parse(value.replace(' ', 'T')).toInstant(timeZone)
    } catch (_: IllegalArgumentException) {
        null
    }
}
