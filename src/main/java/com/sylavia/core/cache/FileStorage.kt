package com.sylavia.core.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

val storageJson = Json {
    // Unknown keys are skipped, so files that hold extra fields still decode.
    ignoreUnknownKeys = true
    // Default values are written out, so every stored file carries all fields.
    encodeDefaults = true
}

/**
 * Runs [decode], returning null instead of throwing when it fails with an
 * [IllegalArgumentException], as kotlinx.serialization does for input that is not valid JSON of the
 * expected shape.
 */
inline fun <T> decodeJsonOrNull(decode: () -> T): T? = try {
    decode()
} catch (e: IllegalArgumentException) {
    null
}

interface FileStorage {
    fun write(path: String, bytes: ByteArray)
    fun read(path: String): ByteArray?
    fun exists(path: String): Boolean
    fun delete(path: String)

    /**
     * Removes the directory at [path] together with everything inside it.
     */
    fun deleteDirectory(path: String)

    fun <T> writeJson(path: String, serializer: KSerializer<T>, value: T) {
        write(path, storageJson.encodeToString(serializer, value).encodeToByteArray())
    }

    fun <T> readJson(
        path: String,
        serializer: KSerializer<T>,
        onProgress: ((Double) -> Unit)? = null
    ): T? {
        val bytes = read(path) ?: return null
        // Malformed JSON yields null, as a missing file does, but unlike a missing file it still
        // reports progress 1.0.
        val value = decodeJsonOrNull { storageJson.decodeFromString(serializer, bytes.decodeToString()) }
        onProgress?.invoke(1.0)
        return value
    }
}
