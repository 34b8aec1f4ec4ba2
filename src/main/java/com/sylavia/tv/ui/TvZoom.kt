package com.sylavia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Global page zoom for the TV UI.
 *
 * Wrapping content in a [CompositionLocalProvider] that scales the ambient
 * [Density] makes *every* `dp` and `sp` in the subtree grow together — preserving
 * the layout's internal proportions while making the whole page look uniformly
 * larger.
 */
internal const val TV_PAGE_ZOOM = 1.3f

@Composable
fun TvZoom(
    factor: Float = TV_PAGE_ZOOM,
    content: @Composable () -> Unit,
) {
    val base = LocalDensity.current
    // Only density is scaled and fontScale is kept, so dp and sp grow together. For example,
    // density 2.0 × 1.3 gives 2.6 px per dp.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * factor, base.fontScale),
        content = content,
    )
}
