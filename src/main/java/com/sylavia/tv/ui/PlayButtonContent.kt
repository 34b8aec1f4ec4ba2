package com.sylavia.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.i18n.Strings

internal class PlayButtonContent(
    private val strings: Strings,
) {
    /**
     * Only icon then label are emitted. `scope` is not used; the enclosing row places both items.
     */
    @Composable operator fun invoke(scope: RowScope) {
        DSIcon(ZoltIcons.playFill, 12f, DSColor.textPrimary)
        DSText(strings.play, textStyle = DSFont.bodySemibold, color = DSColor.textPrimary)
    }
}
