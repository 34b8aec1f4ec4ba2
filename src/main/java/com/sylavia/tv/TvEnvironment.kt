/*
 * Builds the TV app's platform environment: tvDeviceName supplies the device name, and the updater
 * is created with an info-level log tag.
 */
package com.sylavia.tv

import android.content.Context
import android.util.Log
import com.sylavia.android.platform.AndroidAppEnvironment
import com.sylavia.tv.platform.TvUpdates

class TvEnvironment(context: Context) : AndroidAppEnvironment(
    androidContext = context,
    deviceName = tvDeviceName(context),
    createUpdater = { http ->
        TvUpdates.create(context = context, http = http, log = { Log.i("ZoltUpdate", it) })
    },
)
