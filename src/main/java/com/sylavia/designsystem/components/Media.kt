/*
 * Provides two design-system composables: a remote image and a checkbox. DSRemoteImage takes an
 * optional loader from a composition local and first tries a synchronous cache lookup. On a miss
 * it runs an async load in an effect keyed to the URL and size, and shows the placeholder slot
 * until a bitmap exists. DSCheckbox is a controlled toggle: a clickable row reports the negated
 * state and shares its interaction source with an animated hover tint over the box fill.
 */
package com.sylavia.designsystem.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.dsHoverAnimation
import java.util.concurrent.CancellationException

/**
 * Defaults to null, and with no loader DSRemoteImage neither reads the cache nor loads, so only
 * the placeholder shows until a loader is provided above it.
 */
val LocalDSImageLoader: ProvidableCompositionLocal<DSImageLoader?> = staticCompositionLocalOf { null }

/**
 * Shows a remote image: a cached bitmap is used right away, otherwise it is loaded
 * through [LocalDSImageLoader]. The placeholder stays while no bitmap is available.
 */
@Composable
fun DSRemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    maxPixelSize: Int = 400,
    contentScale: ContentScale = ContentScale.Crop,
    // Other names callers use for `maxPixelSize` and for the placeholder slot.
    maxDecodeEdgePx: Int = maxPixelSize,
    fallback: (@Composable () -> Unit)? = null,
    overlay: (@Composable () -> Unit)? = null,
    placeholder: @Composable () -> Unit = fallback ?: overlay ?: {},
) {
    // Shadows the parameter so all code below uses maxDecodeEdgePx; when a caller passes both
    // names, maxDecodeEdgePx wins.
    val maxPixelSize = maxDecodeEdgePx
    val loader = LocalDSImageLoader.current
    // Keyed on url and size, so changing either discards the old bitmap and re-reads the cache for
    // the new pair.
    var bitmap by remember(url, maxPixelSize) {
        mutableStateOf<ImageBitmap?>(if (url != null && loader != null) loader.cached(url, maxPixelSize) else null)
    }
    // Restarting on a key change cancels any load still running for the previous url or size.
    LaunchedEffect(url, maxPixelSize) {
        // A cache hit from the initial state needs no load.
        if (bitmap != null) return@LaunchedEffect
        val u = url ?: return@LaunchedEffect
        val l = loader ?: return@LaunchedEffect
        // Any failure other than cancellation leaves bitmap null, so the placeholder stays and no
        // retry happens until a key changes.
        bitmap = try {
            l.load(u, maxPixelSize)
        } catch (e: CancellationException) {
            throw e                                   // keep structured concurrency intact
        } catch (e: Exception) {
            null
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // A local copy allows the smart cast that the delegated property cannot get.
        val bmp = bitmap
        if (bmp != null) {
            // matchParentSize fills the Box without giving it a size, so the caller's modifier
            // decides the image bounds.
            Image(
                bitmap = bmp, contentDescription = null, contentScale = contentScale,
                modifier = Modifier.matchParentSize(),
            )
        } else {
            placeholder()
        }
    }
}

/**
 * Custom checkbox: a 16dp rounded box that fills with the accent gradient when
 * checked (with a checkmark), the input surface color when unchecked, followed by
 * its label.
 */
@Composable
fun DSCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    val interaction = rememberDSInteraction()
    val shape = RoundedCornerShape(4.dp)
    // The hover tint fades between 0 and 0.08 alpha using the shared hover animation spec.
    val hoverAlpha by animateFloatAsState(if (interaction.isHovering) 0.08f else 0.0f, dsHoverAnimation())
    // The whole row, label included, is the click target; it only reports the negated value, so
    // the box changes only when the caller passes a new checked.
    Row(
        modifier = modifier.dsClickable(interaction.source, onClick = { onCheckedChange(!checked) }),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before both backgrounds so the fill and the white hover layer drawn over it
        // share the rounded corners.
        Box(
            modifier = Modifier
                .size(16.dp)
                .clip(shape)
                .background(if (checked) DSGradient.accent else SolidColor(DSColor.surfaceInput))
                .background(Color.White.copy(alpha = hoverAlpha))
                .border(1.dp, if (checked) Color.Transparent else DSColor.borderMedium.copy(alpha = 0.20f), shape),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                DSIcon(ZoltIcons.checkmark, 9f, DSColor.accentForeground)
            }
        }
        DSText(label, style = DSFont.footnote, color = DSColor.textSecondary)
    }
}
