package com.sylavia.core.player

/**
 * On-screen video frame size for (layout container, video aspect mode, video).
 */
fun videoFrameSize(
    containerWidth: Float,
    containerHeight: Float,
    video: VideoSize?,
    mode: VideoAspectMode,
): Pair<Float, Float> {
    // A container of zero or negative size is returned unchanged, so cw / ch below never divides
    // by zero.
    if (containerWidth <= 0f || containerHeight <= 0f) return containerWidth to containerHeight
    val da = when (mode) {
        VideoAspectMode.Stretch -> return containerWidth to containerHeight
        VideoAspectMode.Ratio16x9 -> 16.0 / 9.0
        VideoAspectMode.Ratio4x3 -> 4.0 / 3.0
        // An unknown or non-positive aspect ratio draws the video like Stretch.
        VideoAspectMode.Auto, VideoAspectMode.Fill ->
            video?.displayAspectRatio?.takeIf { it > 0.0 } ?: return containerWidth to containerHeight
    }
    val cw = containerWidth.toDouble()
    val ch = containerHeight.toDouble()
    val containerAr = cw / ch
    // Fitting modes match the container width when the source is wider than the container;
    // Fill does the opposite so the frame covers the container.
    val fit = da > containerAr
    // For a 1920x1080 box and a 4:3 video, fit is false: Auto gives 1440x1080 and Fill gives
    // 1920x1440.
    val fillByWidth = fit != (mode == VideoAspectMode.Fill)
    return if (fillByWidth) {
        containerWidth to (cw / da).toFloat()
    } else {
        (ch * da).toFloat() to containerHeight
    }
}
