/*
 * Decodes a Ktor byte channel as JSON into T, reading it as a blocking stream on the IO
 * dispatcher.
 */
package com.sylavia.core.network

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

suspend fun <T> decodeJsonBody(json: Json, deserializer: DeserializationStrategy<T>, body: ByteReadChannel): T =
    withContext(Dispatchers.IO) {
        // use closes the stream even when decoding throws, and the exception still reaches the
        // caller.
        body.toInputStream().buffered().use { stream ->
            json.decodeFromStream(deserializer, stream)
        }
    }
