package com.sylavia.android.platform.update

import kotlinx.coroutines.CoroutineScope

/** Fallback for builds without direct APK updates; every action is a no-op. */
class NoApkUpdater(override val currentVersion: String) : ApkUpdater {
    /**
     * Private setter pins this to false for the lifetime of the object.
     */
    override var isSupported = false
        private set
    /**
     * Stays Idle because no check ever runs.
     */
    override val state: ApkUpdateState = ApkUpdateState.Idle
    /**
     * Accepted but unused, so dismissing changes nothing.
     */
    override var dismissedVersion: String? = null

    override fun start(scope: CoroutineScope) {}
    override fun checkNow() {}
    override fun onAppOpened(scope: CoroutineScope) {}
    override fun download() {}
    override fun install() {}
}
