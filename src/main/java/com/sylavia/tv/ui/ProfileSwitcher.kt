/*
 * Renders a profile-picking card: a header row with a title and close button, then a grid of
 * avatar tiles built from the profile list with one add tile appended at the end.
 * ProfileSwitcherCard owns the layout and routes each tile's taps to its callbacks, passing the
 * matching Profile for select and edit. The tiles keep no state beyond their remembered
 * interaction sources. Selection is not tracked here: a tile is drawn as selected only when its id
 * equals the selectedId passed in, so the caller must supply the new id after onSelect for the
 * highlight to move.
 */
package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.sylavia.core.model.Profile
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSModalCloseButton
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.i18n.LocalStrings

/**
 * The **Switch Profile** card: a 420dp card with a 64dp circular-avatar grid (3 per row)
 * and a trailing "+" add-profile tile. A top-right pencil on each avatar edits the
 * profile; the rest of the avatar selects it.
 */
@Composable
fun ProfileSwitcherCard(
    profiles: List<Profile>,
    selectedId: String?,
    onSelect: (Profile) -> Unit,
    onAdd: () -> Unit,
    onEdit: (Profile) -> Unit,
    onCancel: () -> Unit,
) {
    val strings = LocalStrings.current
    // Clip comes before background so the fill is cut to the rounded modal corners, and the border
    // uses the same shape so outline and fill match. Padding comes last, so it insets the content
    // inside the border.
    Column(
        modifier = Modifier
            .width(420.dp)
            .clip(RoundedCornerShape(DSRadius.modal))
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, RoundedCornerShape(DSRadius.modal))
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title all the width the close button leaves, which pushes the
            // button to the right edge.
            DSText(strings.switchProfile, modifier = Modifier.weight(1f), font = DSFont.bodySemibold)
            DSModalCloseButton(onClick = onCancel)
        }
        // Grid — 3 per row, with a trailing "+" add-profile tile in the flow after the profiles.
        val items: List<Profile?> = profiles + null
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // chunked(3) splits the list into rows of at most three. For example, four profiles
            // give five items and rows [p1, p2, p3] and [p4, null], so the add tile shares the
            // second row. An empty profile list gives the single row [null], showing only the add
            // tile.
            items.chunked(3).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null entry can only be the appended add slot, so this null check is what
                    // chooses the add tile over a profile tile.
                    row.forEach { item ->
                        if (item == null) {
                            AddProfileTile(onClick = onAdd)
                        } else {
                            // Selection compares ids rather than object identity, and each lambda
                            // captures its own item, so every tile reports its own profile.
                            ProfileTile(
                                profile = item,
                                selected = item.id == selectedId,
                                onClick = { onSelect(item) },
                                onEdit = { onEdit(item) },
                            )
                        }
                    }
                    // Keep a 96dp column per lane so rows stay aligned when short.
                    repeat(3 - row.size) { Spacer(Modifier.width(96.dp)) }
                }
            }
        }
    }
}

/**
 * Draws one 96dp-wide profile column: a 64dp initials avatar with an overlapping edit pill, the
 * name underneath, and a child label only for child profiles. Being selected changes the avatar
 * border and the name's font and color.
 */
@Composable
private fun ProfileTile(profile: Profile, selected: Boolean, onClick: () -> Unit, onEdit: () -> Unit) {
    val strings = LocalStrings.current
    Column(
        modifier = Modifier.width(96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The box sizes itself to the avatar, so the pencil's TopEnd alignment refers to the
        // avatar's top-right corner.
        Box(contentAlignment = Alignment.TopStart) {
            // Avatar tap selects the profile; the pencil below is a separate sibling target.
            val avatarInteraction = rememberDSInteraction()
            // The selected border is added through then(...), so an unselected avatar carries no
            // border modifier at all.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(DSColor.surfaceCard)
                    .then(
                        if (selected) Modifier.border(2.dp, DSGradient.accent, CircleShape)
                        else Modifier,
                    )
                    .dsClickable(avatarInteraction.source, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                DSText(initials(profile.name), font = DSFont.bodySemibold, color = DSColor.textSecondary)
            }
            // Edit pencil — top-right, overhanging the avatar. A sibling of the avatar so its
            // click is handled on top, not by the avatar's full-circle target.
            val pencilInteraction = rememberDSInteraction()
            // The offset of 4dp right and 4dp up pushes the pill past the avatar's corner without
            // changing layout size, so tile width and spacing are unaffected. Padding comes after
            // dsClickable, so the 7dp horizontal padding lies inside the tappable area.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(4.dp, (-4).dp)
                    .height(22.dp)
                    .background(DSColor.surfaceInput, CircleShape)
                    .border(1.dp, DSColor.borderMedium, CircleShape)
                    .dsClickable(pencilInteraction.source, onClick = onEdit)
                    .padding(horizontal = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The pencil with its word, so the edit button reads apart from the avatar.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    DSIcon(ZoltIcons.pencil, size = 9f, tint = DSColor.textSecondary)
                    DSText(strings.edit, font = DSFont.caption2, color = DSColor.textSecondary)
                }
            }
        }
        // maxLines 1 keeps long names to one line, so tiles in a row stay close in height.
        DSText(
            text = profile.name,
            font = if (selected) DSFont.bodySemibold else DSFont.footnote,
            color = if (selected) DSColor.textPrimary else DSColor.textSecondary,
            maxLines = 1,
        )
        // Only child profiles add this extra line, which can make one tile taller. The row's top
        // alignment keeps the avatars level anyway.
        if (profile.isChild) {
            DSText(strings.child, font = DSFont.caption2, color = DSColor.textQuaternary)
        }
    }
}

/** Circular "+" tile that opens the add-profile flow. */
@Composable
private fun AddProfileTile(onClick: () -> Unit) {
    val strings = LocalStrings.current
    val interaction = rememberDSInteraction()
    // Here the whole column, circle and label alike, is one click target, unlike ProfileTile,
    // where the avatar and pencil respond separately.
    Column(
        modifier = Modifier
            .width(96.dp)
            .dsClickable(interaction.source, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The circle is drawn with shape-aware background and border rather than a clip, matching
        // the 64dp avatar size so the add tile lines up with the profile tiles.
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(DSColor.surfaceCard, CircleShape)
                .border(1.dp, DSColor.borderMedium, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            DSIcon(ZoltIcons.plus, size = 20f, tint = DSColor.textSecondary)
        }
        DSText(strings.add, font = DSFont.footnote, color = DSColor.textSecondary)
    }
}
