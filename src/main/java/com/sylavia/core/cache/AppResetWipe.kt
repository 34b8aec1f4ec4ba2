package com.sylavia.core.cache

import java.io.File

/**
 * Wipes app data if [AppReset] left its marker: deletes everything in [dataDirectory] except the
 * marker, then the contents of each directory in [others], and finally the marker itself.
 * Returns whether a wipe happened.
 */
fun wipeIfResetRequested(
    dataDirectory: File,
    vararg others: File,
): Boolean {
    val marker = File(dataDirectory, AppReset.MARKER_FILE)
    if (!marker.exists()) return false
    // The marker is deleted last, so a wipe cut short runs again on the next launch. A null
    // listFiles skips that directory.
    dataDirectory.listFiles()?.filterNot { it == marker }?.forEach { it.deleteRecursively() }
    others.forEach { root ->
        root.listFiles()?.forEach { it.deleteRecursively() }
    }
    marker.delete()
    return true
}
