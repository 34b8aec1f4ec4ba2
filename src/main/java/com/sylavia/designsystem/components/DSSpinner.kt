/*
 * Draws an animated loading indicator from two fixed vector shapes. Both shapes are parsed once,
 * lazily, from SVG path strings into Paths. On each frame they are drawn on a square Canvas, each
 * with its own rotation angle. A single infinite transition drives both angles, so they share one
 * clock but loop at different durations. The Canvas maps the 80-unit path coordinates onto its
 * smaller side and rotates each ring about the view-box centre.
 */
package com.sylavia.designsystem.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.sylavia.designsystem.DSColor

// Bounds of the SVG path data, both axes.
private const val VIEW_BOX = 80f
/**
 * In unscaled path units, so (40, 40). Because rotation is applied after scaling, this pivot lands
 * at the canvas middle, e.g. (42, 42) px on an 84 px canvas.
 */
private val CENTER = Offset(VIEW_BOX / 2, VIEW_BOX / 2)

// The two rings, parsed to Paths once on first use.
private val outerRingPath by lazy {
    // The chunks are joined with no separator into one command string, so splitting them only
    // keeps lines short. A chunk can continue the previous chunk's commands.
    svgPath(
        "M10,40c0,0,0-0.4,0-1.1c0-0.3,0-0.8,0-1.3c0-0.3,0-0.5,0-0.8c0-0.3,0.1-0.6,0.1-0.9c0.1-0.6,0.1-1.4,0.2-2.1",
        "c0.2-0.8,0.3-1.6,0.5-2.5c0.2-0.9,0.6-1.8,0.8-2.8c0.3-1,0.8-1.9,1.2-3c0.5-1,1.1-2,1.7-3.1c0.7-1,1.4-2.1,2.2-3.1",
        "c1.6-2.1,3.7-3.9,6-5.6c2.3-1.7,5-3,7.9-4.1c0.7-0.2,1.5-0.4,2.2-0.7c0.7-0.3,1.5-0.3,2.3-0.5c0.8-0.2,1.5-0.3,2.3-0.4l1.2-0.1",
        "l0.6-0.1l0.3,0l0.1,0l0.1,0l0,0c0.1,0-0.1,0,0.1,0c1.5,0,2.9-0.1,4.5,0.2c0.8,0.1,1.6,0.1,2.4,0.3c0.8,0.2,1.5,0.3,2.3,0.5",
        "c3,0.8,5.9,2,8.5,3.6c2.6,1.6,4.9,3.4,6.8,5.4c1,1,1.8,2.1,2.7,3.1c0.8,1.1,1.5,2.1,2.1,3.2c0.6,1.1,1.2,2.1,1.6,3.1",
        "c0.4,1,0.9,2,1.2,3c0.3,1,0.6,1.9,0.8,2.7c0.2,0.9,0.3,1.6,0.5,2.4c0.1,0.4,0.1,0.7,0.2,1c0,0.3,0.1,0.6,0.1,0.9",
        "c0.1,0.6,0.1,1,0.1,1.4C74,39.6,74,40,74,40c0.2,2.2-1.5,4.1-3.7,4.3s-4.1-1.5-4.3-3.7c0-0.1,0-0.2,0-0.3l0-0.4c0,0,0-0.3,0-0.9",
        "c0-0.3,0-0.7,0-1.1c0-0.2,0-0.5,0-0.7c0-0.2-0.1-0.5-0.1-0.8c-0.1-0.6-0.1-1.2-0.2-1.9c-0.1-0.7-0.3-1.4-0.4-2.2",
        "c-0.2-0.8-0.5-1.6-0.7-2.4c-0.3-0.8-0.7-1.7-1.1-2.6c-0.5-0.9-0.9-1.8-1.5-2.7c-0.6-0.9-1.2-1.8-1.9-2.7c-1.4-1.8-3.2-3.4-5.2-4.9",
        "c-2-1.5-4.4-2.7-6.9-3.6c-0.6-0.2-1.3-0.4-1.9-0.6c-0.7-0.2-1.3-0.3-1.9-0.4c-1.2-0.3-2.8-0.4-4.2-0.5l-2,0c-0.7,0-1.4,0.1-2.1,0.1",
        "c-0.7,0.1-1.4,0.1-2,0.3c-0.7,0.1-1.3,0.3-2,0.4c-2.6,0.7-5.2,1.7-7.5,3.1c-2.2,1.4-4.3,2.9-6,4.7c-0.9,0.8-1.6,1.8-2.4,2.7",
        "c-0.7,0.9-1.3,1.9-1.9,2.8c-0.5,1-1,1.9-1.4,2.8c-0.4,0.9-0.8,1.8-1,2.6c-0.3,0.9-0.5,1.6-0.7,2.4c-0.2,0.7-0.3,1.4-0.4,2.1",
        "c-0.1,0.3-0.1,0.6-0.2,0.9c0,0.3-0.1,0.6-0.1,0.8c0,0.5-0.1,0.9-0.1,1.3C10,39.6,10,40,10,40z",
    )
}

private val innerRingPath by lazy {
    // Same scheme as the outer ring: the chunks are concatenated in order before parsing.
    svgPath(
        "M62,40.1c0,0,0,0.2-0.1,0.7c0,0.2,0,0.5-0.1,0.8c0,0.2,0,0.3,0,0.5c0,0.2-0.1,0.4-0.1,0.7",
        "c-0.1,0.5-0.2,1-0.3,1.6c-0.2,0.5-0.3,1.1-0.5,1.8c-0.2,0.6-0.5,1.3-0.7,1.9c-0.3,0.7-0.7,1.3-1,2.1c-0.4,0.7-0.9,1.4-1.4,2.1",
        "c-0.5,0.7-1.1,1.4-1.7,2c-1.2,1.3-2.7,2.5-4.4,3.6c-1.7,1-3.6,1.8-5.5,2.4c-2,0.5-4,0.7-6.2,0.7c-1.9-0.1-4.1-0.4-6-1.1",
        "c-1.9-0.7-3.7-1.5-5.2-2.6c-1.5-1.1-2.9-2.3-4-3.7c-0.6-0.6-1-1.4-1.5-2c-0.4-0.7-0.8-1.4-1.2-2c-0.3-0.7-0.6-1.3-0.8-2",
        "c-0.2-0.6-0.4-1.2-0.6-1.8c-0.1-0.6-0.3-1.1-0.4-1.6c-0.1-0.5-0.1-1-0.2-1.4c-0.1-0.9-0.1-1.5-0.1-2c0-0.5,0-0.7,0-0.7",
        "s0,0.2,0.1,0.7c0.1,0.5,0,1.1,0.2,2c0.1,0.4,0.2,0.9,0.3,1.4c0.1,0.5,0.3,1,0.5,1.6c0.2,0.6,0.4,1.1,0.7,1.8",
        "c0.3,0.6,0.6,1.2,0.9,1.9c0.4,0.6,0.8,1.3,1.2,1.9c0.5,0.6,1,1.3,1.6,1.8c1.1,1.2,2.5,2.3,4,3.2c1.5,0.9,3.2,1.6,5,2.1",
        "c1.8,0.5,3.6,0.6,5.6,0.6c1.8-0.1,3.7-0.4,5.4-1c1.7-0.6,3.3-1.4,4.7-2.4c1.4-1,2.6-2.1,3.6-3.3c0.5-0.6,0.9-1.2,1.3-1.8",
        "c0.4-0.6,0.7-1.2,1-1.8c0.3-0.6,0.6-1.2,0.8-1.8c0.2-0.6,0.4-1.1,0.5-1.7c0.1-0.5,0.2-1,0.3-1.5c0.1-0.4,0.1-0.8,0.1-1.2",
        "c0-0.2,0-0.4,0.1-0.5c0-0.2,0-0.4,0-0.5c0-0.3,0-0.6,0-0.8c0-0.5,0-0.7,0-0.7c0-1.1,0.9-2,2-2s2,0.9,2,2C62,40,62,40.1,62,40.1z",
    )
}

/**
 * Animated loading spinner - two rings rotating at 0.8s and 0.6s per
 * turn with linear easing: the outer clockwise (0°->360°), the inner
 * counter-clockwise (0°->-360°). Colours come from `DSColor.accentStart`
 * (outer) and `DSColor.accentEnd` (inner).
 *
 * Size: [size] (one side of the square Canvas), 28dp by default.
 */
@Composable
fun DSSpinner(
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
) {
    // The transition is remembered, so the rotation keeps running across recompositions instead of
    // restarting from 0.
    val transition = rememberInfiniteTransition()
    // The angles are read only inside the Canvas draw lambda, so each animation frame invalidates
    // drawing rather than recomposing DSSpinner. Restart jumps from 360 back to 0, which is the
    // same visual angle, so the loop looks continuous.
    val outerAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Restart),
    )
    // It is shorter than the outer 800 ms, so this ring turns faster, and the negative target
    // makes it turn the other way.
    val innerAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = -360f,
        animationSpec = infiniteRepeatable(tween(600, easing = LinearEasing), RepeatMode.Restart),
    )

    Canvas(modifier = modifier.size(size)) {
        // Taking the smaller side keeps the rings circular if the caller's modifier forces a
        // non-square box. For example, 100x60 px gives a scale of 0.75. Because scaling pivots at
        // the origin, the drawing then fills the top-left 60x60 px.
        val scale = minOf(this.size.width, this.size.height) / VIEW_BOX

        // Scaling comes first so that the rotate pivot and the path share view-box units. The
        // angle is read here, in the draw phase.
        withTransform({ scale(scale, scale, pivot = Offset.Zero); rotate(outerAngle, CENTER) }) {
            drawPath(outerRingPath, color = DSColor.accentStart)
        }
        // A separate transform block keeps the inner ring's rotation from compounding with the
        // outer ring's.
        withTransform({ scale(scale, scale, pivot = Offset.Zero); rotate(innerAngle, CENTER) }) {
            drawPath(innerRingPath, color = DSColor.accentEnd)
        }
    }
}

/**
 * Used only by the lazy initialisers above, so each path string is parsed at most once.
 */
private fun svgPath(vararg segments: String): Path =
    PathParser().parsePathString(segments.joinToString("")).toPath()
