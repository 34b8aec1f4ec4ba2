/*
 * Builds every icon eagerly as a single-path ImageVector from SVG path data, at the first use of
 * ZoltIcons. icon parses the path and picks the fill rule. Even-odd fill turns overlapping
 * subpaths into holes, which is how rings, frames, cut-outs and outlines are made from plain
 * shapes. disc produces a full circle as path text, so it can be concatenated with other subpaths
 * in the same string. STAR serves both star icons: filled on its own, and hollowed by a smaller
 * inner star.
 */
package com.sylavia.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Placeholder glyphs: each name is one plain solid shape on a 24 × 24 grid, filled black and
 * tinted by the caller (DSIcon). Icons that sit side by side or toggle into each other (play and
 * pause, star and starFill, eye and eyeSlash, clock and clockFill, the device kinds, …) get
 * different shapes.
 */
object ZoltIcons {
    val Sparkle = icon("M12,1L14.5,9.5L23,12L14.5,14.5L12,23L9.5,14.5L1,12L9.5,9.5Z")
    val arrowClockwise = icon("M12,2A10,10 0 1,1 2,12L6,12A6,6 0 1,0 12,6Z")
    val arrowCounterClockwise = icon("M12,2A10,10 0 1,0 22,12L18,12A6,6 0 1,1 12,6Z")
    val refresh = icon("M20.66,7A10,10 0 1,0 20.66,17L17.2,15A6,6 0 1,1 17.2,9Z")
    val checkmark = icon("M2,13L5,10L9,14L19,4L22,7L9,20Z")
    /**
     * Even-odd fill of two nested squares leaves a 3-unit square frame.
     */
    val checkmarkCircle = icon("M3,3h18v18h-18z M6,6h12v12h-12z", evenOdd = true)
    val checkmarkCircleFill = icon(disc(10f))
    /**
     * Removing a disc of radius 8.5 from one of radius 10 leaves a ring 1.5 units wide.
     */
    val circle = icon(disc(10f) + disc(8.5f), evenOdd = true)
    val playCircle = icon(disc(10f) + disc(7f), evenOdd = true)
    /**
     * The triangle lies inside the disc, so even-odd fill cuts it out as a hole.
     */
    val playCircleFill = icon(disc(10f) + "M9.5,7L17,12L9.5,17Z", evenOdd = true)
    val plusCircle = icon(disc(10f) + "M11,6h2v5h5v2h-5v5h-2v-5h-5v-2h5z", evenOdd = true)
    val exclamationmarkCircleFill = icon(disc(10f) + "M11,6h2v8h-2z M11,16h2v2h-2z", evenOdd = true)
    /**
     * The horizontal bar crosses the whole disc, so even-odd fill cuts it out and splits the disc
     * into two halves.
     */
    val globe = icon(disc(10f) + "M3,11h18v2h-18z", evenOdd = true)
    val chevronRight = icon("M8,3L17,12L8,21L5.5,18.5L12,12L5.5,5.5Z")
    val clock = icon("M12,2L20.66,7L20.66,17L12,22L3.34,17L3.34,7Z M12,6L17.2,9L17.2,15L12,18L6.8,15L6.8,9Z", evenOdd = true)
    val clockFill = icon("M12,2L20.66,7L20.66,17L12,22L3.34,17L3.34,7Z")
    val desktopComputer = icon("M3,4h18v13h-18z")
    val laptopComputer = icon("M6,5h12l4,14h-20z")
    val iphone = icon("M7,2h10v20h-10z")
    val tv = icon("M1,6h22v12h-22z")
    val film = icon("M12,2L22,12L12,22L2,12Z")
    val playRectangleOnRectangle = icon("M3,8h13v13h-13z M8,3h13v13h-13z")
    val eye = icon("M1,12Q12,1 23,12Q12,23 1,12Z")
    val eyeSlash = icon("M3,5.1L5.1,3L21,18.9L18.9,21Z")
    val exclamationmarkTriangle = icon("M12,2L23,21H1Z")
    val gearshapeFill = icon("M8,2h8l6,6v8l-6,6h-8l-6,-6v-8z")
    val lockFill = icon("M5,10h14v11h-14z")
    val pencil = icon("M3,18L16,5L19,8L6,21L3,21Z")
    val personCropCircleFill = icon("M8,7a4,4 0 1,0 8,0a4,4 0 1,0 -8,0Z M4,21a8,7 0 0,1 16,0Z")
    val playFill = icon("M7,4L20,12L7,20Z")
    val pauseFill = icon("M6,4h4v16h-4z M14,4h4v16h-4z")
    val plus = icon("M10,3h4v7h7v4h-7v7h-4v-7h-7v-4h7z")
    val xmark = icon("M5.6,3.5L12,9.9L18.4,3.5L20.5,5.6L14.1,12L20.5,18.4L18.4,20.5L12,14.1L5.6,20.5L3.5,18.4L9.9,12L3.5,5.6Z")
    val speakerSlash = icon("M3,9h4l6,-5v16l-6,-5h-4z")
    val starFill = icon(STAR)
    /**
     * The inner star lies inside STAR, so even-odd fill hollows it. STAR ends in Z, and the
     * appended M starts a new subpath.
     */
    val star = icon(STAR + "M12,7L13.18,10.38L16.76,10.46L13.9,12.62L14.94,16.05L12,14L9.06,16.05L10.1,12.62L7.24,10.46L10.82,10.38Z", evenOdd = true)
    /**
     * Only the left half of the star, closed along the vertical centre line at x = 12.
     */
    val starLeadingHalfFilled = icon("M12,2L9.65,8.76L2.49,8.91L8.2,13.24L6.12,20.09L12,16Z")
    val trash = icon("M5,5h14l-2,17h-10z")
}

/**
 * Declared as a const, so its value is inlined into ZoltIcons even though the declaration comes
 * after the object.
 */
private const val STAR = "M12,2L14.35,8.76L21.51,8.91L15.8,13.24L17.88,20.09L12,16L6.12,20.09L8.2,13.24L2.49,8.91L9.65,8.76Z"

// A circle of radius r around the grid centre, as two half arcs.
private fun disc(r: Float) = "M${12 - r},12a$r,$r 0 1,0 ${2 * r},0a$r,$r 0 1,0 ${-2 * r},0Z "

/**
 * The viewport matches the 24 dp default size, so one path unit is one dp. Without evenOdd,
 * overlapping subpaths are filled solid under the non-zero rule.
 */
private fun icon(path: String, evenOdd: Boolean = false): ImageVector =
    ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .addPath(
            addPathNodes(path),
            pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
            fill = SolidColor(Color.Black),
        )
        .build()
