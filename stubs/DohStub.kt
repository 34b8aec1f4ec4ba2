// Stand-in for the DNS-over-HTTPS resolvers (Cloudflare's JSON API): GET /dns-query?name=&type=
// with Accept: application/dns-json, answered from the names of stubs/data/dns.json; Status 3
// (NXDOMAIN) for any other name.
package com.sylavia.stubs

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DohStub {
    private val names = readData("dns.json").filterKeys { it != "_about" }.mapValues { it.value.jsonObject }

    internal fun module(app: Application) = with(app) {
        routing {
            get("/dns-query") {
                if (call.request.headers[HttpHeaders.Accept]?.contains("application/dns-json") != true) {
                    return@get call.respond(HttpStatusCode.UnsupportedMediaType)
                }
                val name = call.request.queryParameters["name"]?.trimEnd('.')?.lowercase()
                    ?: return@get call.respond(HttpStatusCode.BadRequest)
                // A type given by name, such as AAAA, is not parsed and falls back to 1 (A),
                // whereas Cloudflare's JSON API accepts record type names as well as numbers.
                val type = call.request.queryParameters["type"]?.toIntOrNull() ?: 1
                val record = names[name]
                val values = record?.get(if (type == 28) "AAAA" else "A")?.jsonArray.orEmpty()
                call.respondJson(buildJsonObject {
                    put("Status", if (record == null) 3 else 0)
                    put("TC", false); put("RD", true); put("RA", true); put("AD", false); put("CD", false)
                    put("Question", buildJsonArray { add(buildJsonObject { put("name", "$name."); put("type", type) }) })
                    if (values.isNotEmpty()) put("Answer", JsonArray(values.map { value ->
                        buildJsonObject {
                            put("name", "$name."); put("type", type)
                            put("TTL", record!!["TTL"]!!.jsonPrimitive.int); put("data", value)
                        }
                    }))
                })
            }
        }
    }
}
