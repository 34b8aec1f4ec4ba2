package com.sylavia.android.platform

/**
 * The media shown outside the app's own window. Nothing in this app publishes any yet; the TV
 * player clears it when it closes, which therefore leaves nothing to do.
 */
class MediaMirror {
    fun clearMedia() {}
}
