package com.sylavia.core.player

/**
 * Video frame geometry. Width/height are coded pixels; [pixelAspectRatio] corrects
 * anamorphic content (e.g. DVD where storage differs from display, SAR != 1).
 */
data class VideoSize(val width: Int, val height: Int, val pixelAspectRatio: Double = 1.0) {
    /** Display aspect ratio: coded width scaled by pixel aspect, over height. */
    val displayAspectRatio: Double
        get() = if (height <= 0) 0.0 else (width.toDouble() * if (pixelAspectRatio > 0) pixelAspectRatio else 1.0) / height
}
