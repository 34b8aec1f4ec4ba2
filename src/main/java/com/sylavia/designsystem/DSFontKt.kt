@file:JvmName("DSFontKt")

package com.sylavia.designsystem

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Without a provider, reading this throws IllegalStateException.
 */
val LocalDSTypography: ProvidableCompositionLocal<DSTypography> = staticCompositionLocalOf<DSTypography> {
    error("DSFont utilisé hors de ZoltTheme { … }")
}
