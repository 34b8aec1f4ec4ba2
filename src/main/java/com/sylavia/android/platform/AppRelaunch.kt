package com.sylavia.android.platform

import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * Restarts the app: its launcher activity opens in a new task and this process ends, so the next
 * one builds a fresh [AndroidAppEnvironment] (which carries out a requested reset).
 */
object AppRelaunch {
    fun now(context: Context) {
        val packageManager = context.packageManager
        val launch = packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
            ?: packageManager.getLaunchIntentForPackage(context.packageName)
        launch?.component?.let { context.startActivity(Intent.makeRestartActivityTask(it)) }
        Process.killProcess(Process.myPid())
    }
}
