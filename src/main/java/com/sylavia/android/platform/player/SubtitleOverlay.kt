package com.sylavia.android.platform.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.media3.common.text.Cue
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText

/**
 * Renders the engine's current subtitle cues over the video surface.
 *
 * Text cues are drawn at the bottom centre of the screen with a translucent
 * backing.
 *
 * Bitmap cues (image-based, no text) are drawn as real images positioned at
 * their reported coordinates, so they don't vanish.
 */
@Composable
fun SubtitleOverlay(engine: Media3PlayerEngine, modifier: Modifier = Modifier) {
    val cues = engine.cues
    // With no cues, nothing is composed at all.
    if (cues.isEmpty()) return
    BoxWithConstraints(modifier = modifier) {
        // Text size scales with the available height so it stays proportionate.
        val textSp = with(LocalDensity.current) { (maxHeight * 0.042f).toSp() }
        val body = DSFont.body
        val style = remember(body, textSp) {
            body.copy(
                fontSize = textSp,
                fontWeight = FontWeight.Medium,
                shadow = Shadow(
                    color = Color.Black,
                    offset = Offset(0f, 2f),
                    blurRadius = 6f,
                ),
                lineHeight = textSp * 1.25f,
            )
        }

        // Bitmap (image) cues first so text composes on top of any art.
        cues.filter { it.bitmap != null }.forEach { cue ->
            BitmapCue(cue, maxWidth = maxWidth.value, maxHeight = maxHeight.value)
        }

        // Plain-text cues: stack each cue on its own line, all anchored at the
        // bottom-centre.
        val lines = cues.mapNotNull { it.text?.toString()?.trim()?.takeIf(String::isNotEmpty) }
        // Cues whose text is blank are dropped, so no empty backing boxes are drawn.
        if (lines.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = maxWidth * 0.08f, end = maxWidth * 0.08f, bottom = maxHeight * 0.07f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                lines.forEach { line ->
                    DSText(
                        text = line,
                        modifier = Modifier
                            .widthIn(max = this@BoxWithConstraints.maxWidth * 0.84f)
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                        style = style,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Draws an image-based cue at its reported (fraction-of-viewport) position.
 *
 * Strategy note: the `Cue.position* / line* / size*` fields default to
 * `Cue.DIMEN_UNSET == -Float.MAX_VALUE`, so every read is guarded against
 * that sentinel rather than assuming the producer filled them in.
 */
@Composable
private fun BitmapCue(cue: Cue, maxWidth: Float, maxHeight: Float) {
    val bitmap = cue.bitmap ?: return
    // Key the prepared ImageBitmap on the source Bitmap so it isn't re-allocated
    // on every recomposition.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    // An unset size falls back to half the overlay width, so a 400 dp wide overlay gives a 200 dp
    // image.
    val width = (cue.size.takeIf { it != Cue.DIMEN_UNSET } ?: 0.5f) * maxWidth
    // Without a reported height, the bitmap's own aspect ratio is kept. A 300×60 bitmap at 200 dp
    // wide gets 40 dp. The width is clamped to 1 so a zero-width bitmap cannot divide by zero.
    val height = cue.bitmapHeight.takeIf { it != Cue.DIMEN_UNSET }?.let { it * maxHeight }
        ?: (bitmap.height * width / bitmap.width.coerceAtLeast(1))
    // A START anchor puts the left edge at the position, END the right edge, and anything else
    // centres it.
    val px = (cue.position.takeIf { it != Cue.DIMEN_UNSET } ?: 0.5f) * maxWidth - when (cue.positionAnchor) {
        Cue.ANCHOR_TYPE_START -> 0f
        Cue.ANCHOR_TYPE_END -> width
        else -> width / 2f
    }
    // The line is only honoured as a fraction, and other line types use 0.92. By default the
    // image's bottom edge sits on the line, so 600 dp high with a 40 dp image gives a top of 512
    // dp.
    val py = (cue.line.takeIf { cue.lineType == Cue.LINE_TYPE_FRACTION && it != Cue.DIMEN_UNSET } ?: 0.92f) * maxHeight - when (cue.lineAnchor) {
        Cue.ANCHOR_TYPE_START -> 0f
        Cue.ANCHOR_TYPE_MIDDLE -> height / 2f
        else -> height
    }
    // Offsets are measured from the overlay's top-left corner, so the box must fill the overlay.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Positions and sizes are dp values taken from the constraints. FillBounds stretches the
        // image to that box even if this breaks its aspect ratio.
        Image(
            bitmap = imageBitmap,
            contentDescription = null,
            modifier = Modifier
                .offset(x = px.dp, y = py.dp)
                .size(width = width.dp, height = height.dp),
            contentScale = ContentScale.FillBounds,
        )
    }
}
