/*
 * Serializable record of one synced device, deriving revocation status from revokedAt and a
 * display label from the platform code.
 */
package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SyncedDevice(
    val id: String,
    val name: String,
    val platform: String,
    val lastActiveAt: Instant,
    val createdAt: Instant,
    val revokedAt: Instant? = null
) {
    val isRevoked: Boolean get() = revokedAt != null
    /**
     * Exact, case-sensitive match: "Android" or any unlisted code yields "Appareil".
     */
    val platformLabel: String
        get() = when (platform) {
            "android" -> "Android"
            "macos" -> "Mac"
            "ios" -> "iPhone / iPad"
            "windows" -> "PC Windows"
            else -> "Appareil"
        }
}
