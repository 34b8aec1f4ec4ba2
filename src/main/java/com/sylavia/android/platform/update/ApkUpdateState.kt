package com.sylavia.android.platform.update

/** The state of direct-APK update delivery. */
sealed interface ApkUpdateState {
    /**
     * Idle, Checking, UpToDate and Failed carry no version; Failed records no cause either.
     */
    data object Idle : ApkUpdateState
    data object Checking : ApkUpdateState
    data object UpToDate : ApkUpdateState
    data object Failed : ApkUpdateState

    /** A newer APK exists; not yet downloaded. */
    data class Available(val version: String) : ApkUpdateState

    /** Downloading [version] with the given [progress]. */
    data class Downloading(val version: String, val progress: Float) : ApkUpdateState

    /** The APK for [version] is ready to install. */
    data class Ready(val version: String) : ApkUpdateState

    /** Installing [version] needs a permission grant first. */
    data class NeedsPermission(val version: String) : ApkUpdateState
}
