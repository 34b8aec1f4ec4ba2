package com.sylavia.core.cache

/**
 * Arms a wipe of app data by writing a marker file. The deletion itself lives in
 * [wipeIfResetRequested], which runs on a later launch when the marker is present.
 */
object AppReset {
    internal const val MARKER_FILE = "reset-pending"

    /** Arm a pending wipe by writing the marker file. */
    fun request(storage: FileStorage) {
        // The content is arbitrary; the wipe only checks that the file exists.
        storage.write(MARKER_FILE, "1".encodeToByteArray())
    }
}
