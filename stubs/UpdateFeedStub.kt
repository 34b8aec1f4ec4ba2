// Stand-in for the app's update server: GET /updates/android-tv/latest.json, built at start from
// stubs/data/updates/release.json with the sha256 and size of the release file computed from its
// bytes, and GET /updates/android-tv/{file} serving that file (Range honoured).
package com.sylavia.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class UpdateFeedStub {
    private val release = readData("updates/release.json")
    private val fileName = release.str("file")!!
    private val latest: JsonObject = dataFile("updates/$fileName").readBytes().let { bytes ->
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        JsonObject(release.filterKeys { it != "_about" } + mapOf("sha256" to JsonPrimitive(sha), "size" to JsonPrimitive(bytes.size)))
    }

    internal fun module(app: Application) = with(app) {
        routing {
            get("/updates/android-tv/latest.json") { call.respondJson(latest) }
            get("/updates/android-tv/{file}") {
                if (call.parameters["file"] != fileName) return@get call.respond(HttpStatusCode.NotFound)
                call.respondFileRange(dataFile("updates/$fileName"), ContentType.parse("application/vnd.android.package-archive"))
            }
        }
    }
}
