package com.sylavia.android.platform.update

import java.io.File
import java.security.MessageDigest

/**
 * Two uppercase hex digits per byte, so a 32-byte SHA-256 becomes 64 characters.
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

private fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    return digest.digest().toHex()
}
