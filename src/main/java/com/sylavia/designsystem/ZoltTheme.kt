/*
 * Themes a composable tree. It builds Inter and JetBrains Mono font families from bundled
 * resources, wraps them in a DSTypography, and provides that through LocalDSTypography together
 * with accent-coloured text selection colours. Content that reads LocalDSTypography gets these
 * styles only when it is composed inside ZoltTheme. The file also defines a shared ease-out curve
 * and a 120 ms hover tween built on it.
 */
package com.sylavia.designsystem

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.sylavia.designsystem.resources.Res
import com.sylavia.designsystem.resources.inter_bold
import com.sylavia.designsystem.resources.inter_extrabold
import com.sylavia.designsystem.resources.inter_medium
import com.sylavia.designsystem.resources.inter_regular
import com.sylavia.designsystem.resources.inter_semibold
import com.sylavia.designsystem.resources.jetbrainsmono_regular

import org.jetbrains.compose.resources.Font

/**
 * The control points (0,0) and (0.58,1) give the common ease-out curve, which starts quickly and
 * slows down to rest.
 */
val DSEaseOut: CubicBezierEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/** Color + typography theme scope. */
@Composable
fun ZoltTheme(content: @Composable () -> Unit) {
    // There is one Inter file for each weight that DSFontSpecs uses: Normal, Medium, SemiBold,
    // Bold and ExtraBold.
    val sansFamily = FontFamily(
        Font(Res.font.inter_regular, FontWeight.Normal),
        Font(Res.font.inter_medium, FontWeight.Medium),
        Font(Res.font.inter_semibold, FontWeight.SemiBold),
        Font(Res.font.inter_bold, FontWeight.Bold),
        Font(Res.font.inter_extrabold, FontWeight.ExtraBold),
    )
    // Only the regular weight is bundled, and both mono specs use the default Normal weight.
    val monoFamily = FontFamily(
        Font(Res.font.jetbrainsmono_regular, FontWeight.Normal),
    )
    // The typography is rebuilt only when either family is unequal to the one from the previous
    // composition; otherwise the earlier instance is reused.
    val dsTypography = remember(sansFamily, monoFamily) {
        DSTypography(sansFamily, monoFamily)
    }

    // Unlike the typography, TextSelectionColors is constructed again on each recomposition.
    CompositionLocalProvider(
        LocalDSTypography provides dsTypography,
        LocalTextSelectionColors provides TextSelectionColors(
            handleColor = DSColor.accentStart,
            backgroundColor = DSColor.accentEnd.copy(alpha = 0.35f),
        ),
        content = content,
    )
}

/** Hover micro-anim spec (120 ms ease-out). */
fun <T> dsHoverAnimation(): TweenSpec<T> = tween(
    durationMillis = 120,
    easing = DSEaseOut,
)
