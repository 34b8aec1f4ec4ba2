package com.sylavia.tv.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.sylavia.tv.ZoltTvApp

fun openExternalUrl(url: String) {
    if (!url.startsWith("https://")) return
    val app = ZoltTvApp.instance ?: return
    try {
        // NEW_TASK is required when starting from the app context instead of an activity.
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // No app can open the URL; ignore rather than crash.
    }
}
