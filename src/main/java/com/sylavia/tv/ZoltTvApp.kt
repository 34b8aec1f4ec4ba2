/*
 * The Application creates the shared environment lazily on first access, stores itself as
 * instance, then starts sync and the updater in onCreate.
 */
package com.sylavia.tv

import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings

class ZoltTvApp : Application() {
    val env by lazy { TvEnvironment(this) }
    override fun onCreate() {
        super.onCreate()
        instance = this
        env.sync.start()
        env.updater.start(env.appScope)
    }
    companion object {
        var instance: ZoltTvApp? = null
            private set
    }
}

/**
 * Uses the system device-name setting first, then the hardware model, skipping null or blank
 * values, and finally a fixed label.
 */
internal fun tvDeviceName(context: Context): String =
    runCatching { Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: Build.MODEL?.takeIf { it.isNotBlank() }
        ?: "Android TV"
