/*
 * Maps each video aspect mode to its display label, taking Auto, Fill and Stretch from the given
 * strings.
 */
package com.sylavia.presentation

import com.sylavia.core.player.VideoAspectMode
import com.sylavia.presentation.i18n.Strings

/** User-facing label for an aspect mode. */
fun aspectLabel(mode: VideoAspectMode, strings: Strings): String = when (mode) {
    VideoAspectMode.Auto -> strings.aspectAuto
    VideoAspectMode.Fill -> strings.aspectFill
    VideoAspectMode.Stretch -> strings.aspectStretch
    // Ratio labels are fixed text, the same in every language.
    VideoAspectMode.Ratio16x9 -> "16:9"
    VideoAspectMode.Ratio4x3 -> "4:3"
}
