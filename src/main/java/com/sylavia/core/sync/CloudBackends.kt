package com.sylavia.core.sync

/**
 * The auth and cloud sync backends, handed out together.
 */
class CloudBackends(
    val auth: AuthBackend,
    val cloud: CloudSyncBackend,
)
