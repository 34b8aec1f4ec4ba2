package com.sylavia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.sylavia.core.network.TMDBCastMember
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText

/**
 * Placeholder for a cast photo: the member's name initials in monospace at 35% alpha white.
 */
@Composable
internal fun CastInitials(member: TMDBCastMember) {
    DSText(
        text = initials(member.name),
        font = DSFont.mono,
        color = Color.White.copy(alpha = 0.35f)
    )
}
