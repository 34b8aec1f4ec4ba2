// Stand-in for an IPTV provider (an Xtream Codes panel): player_api.php, an M3U playlist of the
// same catalogue, media files (Range served) and images, from stubs/data/catalogue.json, users.json,
// media/ and images/. It keeps the User-Agent of the last requests so a run can check it.
package com.sylavia.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.request.path
import io.ktor.server.request.userAgent
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class IptvStub {
    private val catalogue = readData("catalogue.json")
    private val users = readData("users.json")["xtream"]!!.jsonArray.map { it.jsonObject }
    private val requests = ArrayDeque<Pair<String, String?>>()

    /** Path and User-Agent of the last requests, oldest first. */
    val recentRequests: List<Pair<String, String?>> get() = synchronized(requests) { requests.toList() }

    /** The User-Agent of the last request, or null when it had none. */
    val lastUserAgent: String? get() = recentRequests.lastOrNull()?.second

    internal fun module(app: Application) = with(app) {
        intercept(ApplicationCallPipeline.Plugins) {
            synchronized(requests) {
                requests.addLast(context.request.path() to context.request.userAgent())
                if (requests.size > 50) requests.removeFirst()
            }
        }
        routing {
            get("/player_api.php") { playerApi(call) }
            get("/get.php") { playlist(call) }
            get("/{kind}/{user}/{pass}/{file}") { media(call) }
            get("/images/{file}") { call.respondFileRange(dataFile("images/${call.parameters["file"]}"), ContentType.Image.PNG) }
        }
    }

    private fun user(call: ApplicationCall): JsonObject? {
        val name = call.request.queryParameters["username"] ?: call.parameters["user"]
        val pass = call.request.queryParameters["password"] ?: call.parameters["pass"]
        return users.firstOrNull { it.str("username") == name && it.str("password") == pass }
    }

    private fun JsonObject.expired() = this["exp_date"]!!.jsonPrimitive.long < Instant.now().epochSecond

    private fun list(key: String): List<JsonObject> = catalogue[key]!!.jsonArray.map { it.jsonObject }

    private suspend fun playerApi(call: ApplicationCall) {
        val user = user(call) ?: return call.respondJson(buildJsonObject { put("user_info", buildJsonObject { put("auth", 0) }) })
        val q = call.request.queryParameters
        val host = call.clientBase.removePrefix("http://")
        val category = q["category_id"]
        val body: JsonElement = when (q["action"]) {
            null -> userInfo(user, host)
            // An expired subscriber still authenticates (the client refuses the exp_date) but gets no catalogue.
            else -> if (user.expired()) JsonArray(emptyList()) else when (q["action"]) {
                "get_live_categories" -> catalogue["live_categories"]!!
                "get_vod_categories" -> catalogue["vod_categories"]!!
                "get_series_categories" -> catalogue["series_categories"]!!
                "get_live_streams" -> JsonArray(list("live").filterCategory(category).mapIndexed { i, c -> liveEntry(c, i, host) })
                "get_vod_streams" -> JsonArray(list("vod").filterCategory(category).mapIndexed { i, v -> vodEntry(v, i, host) })
                "get_series" -> JsonArray(list("series").filterCategory(category).mapIndexed { i, s -> seriesEntry(s, i, host) })
                "get_vod_info" -> vodInfo(q["vod_id"], host)
                "get_series_info" -> seriesInfo(q["series_id"], host)
                "get_short_epg" -> shortEpg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4)
                else -> JsonArray(emptyList())
            }
        }
        call.respondJson(body)
    }

    private fun List<JsonObject>.filterCategory(id: String?) = if (id == null) this else filter { it.str("category_id") == id }

    private fun userInfo(user: JsonObject, host: String) = buildJsonObject {
        val now = Instant.now()
        put("user_info", buildJsonObject {
            put("username", user.str("username")); put("password", user.str("password")); put("message", "")
            put("auth", 1); put("status", if (user.expired()) "Expired" else "Active")
            // is_trial and active_cons are fixed at "0" and no connection is ever counted, so
            // max_connections is only reported, not enforced as an Xtream panel does.
            put("exp_date", user["exp_date"]!!.jsonPrimitive.content); put("is_trial", "0"); put("active_cons", "0")
            put("max_connections", user["max_connections"]!!.jsonPrimitive.content)
            put("allowed_output_formats", buildJsonArray { add(JsonPrimitive("m3u8")); add(JsonPrimitive("ts")) })
        })
        put("server_info", buildJsonObject {
            put("url", host.substringBefore(':')); put("port", host.substringAfter(':')); put("server_protocol", "http")
            put("timezone", ZoneId.systemDefault().id); put("timestamp_now", now.epochSecond)
            put("time_now", LocalDateTime.ofInstant(now, ZoneId.systemDefault()).format(EPG_TIME))
        })
    }

    private fun image(raw: String?, host: String): String =
        when {
            raw.isNullOrEmpty() -> ""
            raw.startsWith("/") || raw.startsWith("http") -> raw.replace("{host}", host)
            else -> "http://$host/images/$raw"
        }

    private fun liveEntry(c: JsonObject, i: Int, host: String) = buildJsonObject {
        put("num", i + 1); put("name", c.str("name")); put("stream_type", "live"); put("stream_id", c["stream_id"]!!)
        put("stream_icon", image(c.str("icon"), host)); put("epg_channel_id", c.str("epg_channel_id"))
        // tv_archive is always 0 here, so no channel offers catch-up, whereas a panel sets it for
        // each channel that keeps an archive.
        put("added", c["added"]!!.jsonPrimitive.content); put("category_id", c.str("category_id")); put("tv_archive", 0)
    }

    private fun vodEntry(v: JsonObject, i: Int, host: String) = buildJsonObject {
        put("num", i + 1); put("name", v.str("name")); put("stream_type", "movie"); put("stream_id", v["stream_id"]!!)
        put("stream_icon", image(v.str("icon"), host)); put("rating", v.str("rating")); put("added", v["added"]!!.jsonPrimitive.content)
        put("category_id", v.str("category_id")); put("container_extension", v.str("ext")); put("tmdb", v.str("tmdb") ?: "")
    }

    private fun seriesEntry(s: JsonObject, i: Int, host: String) = buildJsonObject {
        put("num", i + 1); put("name", s.str("name")); put("series_id", s["series_id"]!!); put("cover", image(s.str("cover"), host))
        for (key in listOf("plot", "cast", "director", "genre", "rating", "category_id", "tmdb")) put(key, s.str(key))
        put("releaseDate", s.str("releasedate")); put("last_modified", s["last_modified"]!!.jsonPrimitive.content)
    }

    private fun vodInfo(id: String?, host: String): JsonElement {
        val v = list("vod").firstOrNull { it.str("stream_id") == id }
            ?: return buildJsonObject { put("info", JsonArray(emptyList())); put("movie_data", JsonArray(emptyList())) }
        val info = v["info"]!!.jsonObject
        return buildJsonObject {
            put("info", JsonObject(info + mapOf(
                "movie_image" to JsonPrimitive(image(info.str("movie_image"), host)),
                "tmdb_id" to JsonPrimitive(v.str("tmdb") ?: ""),
                "rating" to JsonPrimitive(v.str("rating")),
            )))
            put("movie_data", buildJsonObject {
                put("stream_id", v["stream_id"]!!); put("name", v.str("name")); put("added", v["added"]!!.jsonPrimitive.content)
                put("category_id", v.str("category_id")); put("container_extension", v.str("ext"))
            })
        }
    }

    /** Episode ids are the series id, the season and the episode number: 301 S2E1 → 3010201. */
    private fun episodeId(s: JsonObject, season: String, n: Int) = "%s%02d%02d".format(s.str("series_id"), season.toInt(), n)

    private fun episodeIds() = list("series").flatMap { s ->
        s["seasons"]!!.jsonObject.flatMap { (season, titles) -> titles.jsonArray.indices.map { episodeId(s, season, it + 1) } }
    }

    private fun seriesInfo(id: String?, host: String): JsonElement {
        val s = list("series").firstOrNull { it.str("series_id") == id }
            ?: return buildJsonObject { put("info", JsonArray(emptyList())); put("episodes", JsonArray(emptyList())) }
        val seasons = s["seasons"]!!.jsonObject
        return buildJsonObject {
            put("seasons", JsonArray(seasons.keys.map { n -> buildJsonObject { put("season_number", n.toInt()); put("name", "Season $n") } }))
            put("info", buildJsonObject {
                put("name", s.str("name")); put("cover", image(s.str("cover"), host)); put("backdrop_path", buildJsonArray {})
                for (key in listOf("plot", "cast", "director", "genre", "releasedate", "rating", "tmdb")) put(key, s.str(key))
            })
            put("episodes", buildJsonObject {
                for ((season, titles) in seasons) put(season, JsonArray(titles.jsonArray.mapIndexed { i, title ->
                    buildJsonObject {
                        put("id", episodeId(s, season, i + 1)); put("episode_num", i + 1)
                        put("title", "${s.str("name")} - S${season}E${i + 1} - ${title.jsonPrimitive.content}")
                        put("container_extension", "mp4"); put("season", season.toInt())
                        // Every episode reports a fixed duration_secs of 3 and the series cover as
                        // its image, whatever file is then served for it.
                        put("info", buildJsonObject { put("movie_image", image(s.str("cover"), host)); put("duration_secs", 3) })
                    }
                }))
            })
        }
    }

    /** The programmes of the channel's EPG id, in 30-minute slots from the one airing now, titles in base64. */
    private fun shortEpg(streamId: String?, limit: Int): JsonElement {
        val channel = list("live").firstOrNull { it.str("stream_id") == streamId }
        val epgId = channel?.str("epg_channel_id").orEmpty()
        val titles = catalogue["epg"]!!.jsonObject[epgId]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val slot = 30 * 60L
        val first = Instant.now().epochSecond / slot * slot
        val zone = ZoneId.systemDefault()
        fun local(s: Long) = LocalDateTime.ofInstant(Instant.ofEpochSecond(s), zone).format(EPG_TIME)
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        return buildJsonObject {
            put("epg_listings", JsonArray(titles.indices.take(limit).map { i ->
                val start = first + i * slot
                buildJsonObject {
                    // The guide is made up from the clock rather than a provider's schedule: slots
                    // are 1800 s aligned to epoch multiples, and the title is picked by the slot's
                    // index, so with 3 titles the slot starting at 1800·k shows titles[k % 3].
                    // Descriptions are always empty.
                    put("id", "$streamId-$start"); put("epg_id", epgId); put("title", b64(titles[(start / slot % titles.size).toInt()]))
                    put("lang", ""); put("start", local(start)); put("end", local(start + slot)); put("description", b64(""))
                    put("channel_id", epgId); put("start_timestamp", "$start"); put("stop_timestamp", "${start + slot}")
                }
            }))
        }
    }

    /** `get.php?username&password&type=m3u_plus`: live channels then movies, as the panel lists them. */
    private suspend fun playlist(call: ApplicationCall) {
        val user = user(call) ?: return call.respond(HttpStatusCode.Unauthorized)
        val host = call.clientBase.removePrefix("http://")
        val base = "http://$host"
        // The type and output query parameters are never read: every request gets the same list
        // with tvg attributes and .ts live links, where an Xtream panel shapes the list and link
        // format by them.
        val text = buildString {
            append("#EXTM3U\n")
            if (user.expired()) return@buildString
            val groups = (list("live_categories") + list("vod_categories")).associate { it.str("category_id") to it.str("category_name") }
            for ((kind, entries) in listOf("live" to list("live"), "movie" to list("vod"))) for (e in entries) {
                val ext = if (kind == "live") "ts" else e.str("ext")
                append("#EXTINF:-1 tvg-id=\"${e.str("epg_channel_id").orEmpty()}\" tvg-name=\"${e.str("name")}\" ")
                append("tvg-logo=\"${image(e.str("icon"), host)}\" group-title=\"${groups[e.str("category_id")]}\",${e.str("name")}\n")
                append("$base/$kind/${user.str("username")}/${user.str("password")}/${e.str("stream_id")}.$ext\n")
            }
        }
        call.respondText(text, ContentType.parse("audio/x-mpegurl"))
    }

    /** `/live|movie|series/{user}/{pass}/{id}.{ext}`: the one sample video for any known stream. */
    private suspend fun media(call: ApplicationCall) {
        // Every known stream, live ones included, is the same sample.mp4 file with Range support,
        // not a live TS feed or a title's own file.
        val user = user(call)
        val id = call.parameters["file"]!!.substringBeforeLast('.')
        val known = when (call.parameters["kind"]) {
            "live" -> list("live").any { it.str("stream_id") == id }
            "movie" -> list("vod").any { it.str("stream_id") == id }
            "series" -> id in episodeIds()
            else -> false
        }
        when {
            user == null || user.expired() -> call.respond(HttpStatusCode.Forbidden)
            !known -> call.respond(HttpStatusCode.NotFound)
            else -> call.respondFileRange(dataFile("media/sample.mp4"), ContentType.Video.MP4)
        }
    }

    private companion object {
        val EPG_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
