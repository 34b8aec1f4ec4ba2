package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.sylavia.core.network.TMDBCastMember
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSRemoteImage
import com.sylavia.designsystem.components.DSText

/**
 * Draws the cast entry at an index. Every element of items must be a TMDBCastMember.
 */
internal class CastRowItem(private val items: List<Any>) {
    @Composable
    public final fun LazyItemScope.invoke(index: Int) {
        // Unchecked element type. Any other element throws ClassCastException.
        val member = items[index] as TMDBCastMember
        Column(
            modifier = Modifier.width(78.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The 64dp circle sits in a 78dp column, leaving 7dp each side ((78 - 64) / 2).
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(DSColor.surfaceCard),
                contentAlignment = Alignment.Center
            ) {
                // Requests 160px width for the 64dp slot. Initials stand in as the placeholder.
                DSRemoteImage(
                    rawPath = member.profileURL,
                    modifier = Modifier.fillMaxSize(),
                    widthPx = 160,
                    placeholder = { CastInitials(member) }
                )
            }
            DSText(
                text = member.name,
                font = DSFont.caption,
                color = DSColor.textSecondary,
                maxLines = 1
            )
            // Copied to a local so the null check smart-casts. A null character omits the line
            // rather than leaving it blank.
            val character = member.character
            if (character != null) {
                DSText(
                    text = character,
                    font = DSFont.caption2,
                    color = DSColor.textQuaternary,
                    maxLines = 1
                )
            }
        }
    }
}
