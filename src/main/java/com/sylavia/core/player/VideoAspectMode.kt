package com.sylavia.core.player

/** How the video frame is drawn in the player box. */
enum class VideoAspectMode(val storageKey: String) {
    Auto("auto"),          // native display aspect (pixel aspect honored), fit inside the box
    Fill("fill"),          // cover the box, crop overflow
    Stretch("stretch"),    // distort to the box
    Ratio16x9("16:9"),     // force 16:9, fit
    Ratio4x3("4:3");       // force 4:3, fit

    companion object {
        /**
         * A null or unrecognised key gives Auto, so changing a storageKey makes stored values load
         * as Auto.
         */
        fun fromStorageKey(key: String?): VideoAspectMode =
            entries.firstOrNull { it.storageKey == key } ?: Auto
    }
}
