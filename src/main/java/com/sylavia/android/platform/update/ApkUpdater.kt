package com.sylavia.android.platform.update

import kotlinx.coroutines.CoroutineScope

/**
 * Direct Android APK update control. The caller supplies its [CoroutineScope].
 */
interface ApkUpdater {
    /** Whether this build can check, download and install APKs. */
    val isSupported: Boolean
    val currentVersion: String
    /**
     * Read-only to callers; NoApkUpdater keeps it at Idle.
     */
    val state: ApkUpdateState

    /** The version whose update prompt was dismissed. */
    var dismissedVersion: String?

    fun start(scope: CoroutineScope)

    /**
     * Takes no scope, unlike start and onAppOpened.
     */
    fun checkNow()

    fun onAppOpened(scope: CoroutineScope)

    fun download()
    fun install()
}
