package com.sylavia.core.network

/** Credentials for an Xtream Codes compatible IPTV provider. */
class XtreamCredentials(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
) {
    fun streamURL(segment: String, id: String, ext: String): String =
        "http://$host:$port/$segment/$username/$password/$id.$ext"
}
