/*
 * Lets a nullable String property accept any JSON element by decoding the raw element and handing
 * it to flexibleString, while serialization writes the value back as a plain JSON string or JSON
 * null.
 */
package com.sylavia.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Decodes any JSON element into a String via [flexibleString].
 */
object FlexibleStringSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String? {
        // Requires the JSON format: under any other decoder this cast throws ClassCastException.
        val jsonDecoder = decoder as JsonDecoder

        return jsonDecoder.decodeJsonElement().flexibleString()
    }

    override fun serialize(encoder: Encoder, value: String?) {
        // A null value is written as JSON null rather than skipped.
        if (value == null) {
            encoder.encodeNull()
        } else {
            encoder.encodeString(value)
        }
    }
}
