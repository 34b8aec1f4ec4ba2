package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.components.DSGradientProgressBar
import com.sylavia.designsystem.components.DSRemoteImage
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.i18n.LocalStrings

/** The poster card's visual content: a 2:3 clipped poster with an optional top-end action, a
 *  bottom-start version chip and a bottom watched-progress bar. */
@Composable
internal fun PosterCellContent(
    /** Poster URL. */
    imageURL: String,
    /** >1 → a bottom-left chip with `strings.versionCount(count)`. */
    versionCount: Int,
    /** Non-null → the bottom progress bar at this fraction. */
    watchedFraction: Double?,
    /** The zoom driving the poster scale. */
    zoom: State<Float>,
    /** Title passed to the image's fallback content. */
    title: String,
    /** When set, renders INSTEAD of the favorite button. */
    topTrailing: (@Composable () -> Unit)? = null,
    /** Favorite toggle state; null = no favorite button. */
    isFavorite: Boolean? = null,
    onToggleFavorite: () -> Unit = {},
) {
    // 0.6666667f is width/height 2:3, so a 180dp-wide cell is 270dp tall. Clipping before the
    // background keeps the backdrop's corners rounded too.
    Box(
        // Root: clip the poster + paint the surface card backdrop.
        Modifier
            .fillMaxWidth()
            .aspectRatio(0.6666667f)
            .clip(RoundedCornerShape(DSRadius.card))
            .background(DSColor.surfaceCard),
    ) {
        // The zoom is a SCALE (visuals only — the clip above stays put, so the poster zooms
        // INSIDE its clipped bounds).
        DSRemoteImage(
            url = imageURL,
            modifier = Modifier.fillMaxSize().scale(zoom.value),
        ) {
            // Fallback content for the image, built from the title.
            PosterPlaceholder(title)
        }
        // Custom action or favorite button at TopEnd(8).
        Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            // A custom action takes precedence. With both it and isFavorite null, the corner stays
            // empty.
            if (topTrailing != null) {
                topTrailing()
            } else if (isFavorite != null) {
                FavoriteButton(isFavorite, onToggleFavorite)
            }
        }
        // A count of 1 or less shows no chip. The first 8dp padding insets the chip from the
        // corner and comes before the background; the second padding is space inside the tinted
        // chip.
        if (versionCount > 1) {
            DSText(
                text = LocalStrings.current.versionCount(versionCount),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .background(
                        Color.Black.copy(alpha = 0.55f),
                        RoundedCornerShape(5.dp),
                    )
                    .padding(
                        horizontal = 7.dp,
                        vertical = 3.dp,
                    ),
                style = DSFont.caption2.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                color = Color.White,
            )
        }
        // Declared after the chip, so where both sit at the bottom the bar is drawn over it. Null
        // hides the bar; the Double is narrowed to Float.
        if (watchedFraction != null) {
            DSGradientProgressBar(
                progress = watchedFraction.toFloat(),
                modifier = Modifier.align(Alignment.BottomCenter),
                backgroundColor = Color.Black.copy(alpha = 0.4f),
            )
        }
    }
}
