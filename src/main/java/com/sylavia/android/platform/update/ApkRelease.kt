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
                val obj = JSONObject(json)
                ApkRelease(
                    versionCode = obj.getInt("versionCode"),
                    versionName = obj.getString("versionName"),
                    file = obj.getString("file"),
                    sha256 = obj.getString("sha256").uppercase(),
                    size = obj.getLong("size"),
                )
            }.getOrNull()?.takeIf { it.file.none { c -> c == '/' || c == '\\' } }
    }
}
