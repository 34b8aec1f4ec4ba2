/*
 * Creates the TV build's update checker: a DirectApkUpdater given the built-in current version
 * name and code plus a feed URL.
 */
package com.sylavia.tv.platform

import android.content.Context
import com.sylavia.android.platform.update.ApkUpdater
import com.sylavia.android.platform.update.DirectApkUpdater
import io.ktor.client.HttpClient

/** TV build: direct APK update checker. */
object TvUpdates {
    /**
     * The sylavia.updates.feed system property overrides the feed URL; without it, the built-in
     * default is used.
     */
    fun create(context: Context, http: HttpClient, log: (String) -> Unit): ApkUpdater =
        DirectApkUpdater(
            context = context,
            http = http,
            feedUrl = System.getProperty("sylavia.updates.feed", "https://downloads.example/updates/android-tv/latest.json"),
            currentVersion = "0.1.9",
            currentVersionCode = 109,
            log = log,
        )
}
