package com.sylavia.core.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

/**
 * Android `actual` — constructs the OkHttp-backed [HttpClient] and installs
 * [CloudflareDns] as the OkHttp DNS resolver.
 */
fun platformHttpClient(config: HttpClientConfig<*>.() -> Unit): HttpClient =
    HttpClient(OkHttp) {
        engine { this.config { dns(CloudflareDns) } }
        // Runs after the engine block, so createHttpClient's timeouts and expectSuccess apply to
        // this same client.
        config(this)
    }
