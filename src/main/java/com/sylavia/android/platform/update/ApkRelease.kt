package com.sylavia.android.platform.update

import org.json.JSONObject

/** Release manifest for a direct APK update. */
data class ApkRelease(
    val versionCode: Int,
    val versionName: String,
    val file: String,
    val sha256: String,
    val size: Long,
) {
    /**
     * Missing keys or wrong value types throw inside runCatching, so parse returns null rather
     * than throwing.
     */
    companion object {
        /** Parses the manifest, rejecting anything malformed or with an unsafe [file]. */
        fun parse(json: String): ApkRelease? =
            runCatching {
                val manifest = JSONObject(json)
                ApkRelease(
                    versionCode = manifest.getInt("versionCode"),
                    versionName = manifest.getString("versionName"),
                    file = manifest.getString("file"),
                    sha256 = manifest.getString("sha256").uppercase(),
                    size = manifest.getLong("size"),
                )
            }.getOrNull()?.takeIf { it.file.none { c -> c == '/' || c == '\\' } }
    }
}
