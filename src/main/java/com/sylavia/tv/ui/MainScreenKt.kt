package com.sylavia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylavia.core.model.Profile
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSDropdownAlignment
import com.sylavia.designsystem.components.DSDropdownMenu
import com.sylavia.designsystem.components.DSDropdownMenuRow
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSIconButton
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings

// Top bar: title and item count, language menu, action buttons and profile card.
@Composable
private fun TopBar(
    viewModel: MainViewModel,
    title: String?,
    showItemCount: Boolean,
    isSettingsActive: Boolean,
    actions: TopBarActions,
    profile: Profile?,
    menu: AccountMenu,
) {
    val strings = LocalStrings.current
    // The menu starts closed. The globe button and the dropdown's own callback both write this
    // flag, and every row selection resets it.
    val langMenuOpen = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().height(84.dp).padding(start = 24.dp, top = 8.dp, end = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left block — title + count grouped so a single weight(1f) eats
        // the remaining space and pushes the icons cluster to the right.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With a null title the left column stays empty but still takes the weighted space, so
            // the buttons stay right-aligned.
            if (title != null) {
                DSText(
                    title,
                    style =
                        DSFont.sectionTitle.copy(fontSize = 26.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
            // The count line needs a title too, so a count never shows on its own under an empty
            // heading.
            if (title != null && showItemCount) {
                DSText(
                    strings.itemCount(itemCount(viewModel)),
                    style =
                        DSFont.body
                            .copy(fontSize = 15.sp),
                    color = DSColor.textQuaternary,
                    maxLines = 1,
                )
            }
        }

        // Language-filter dropdown; the BottomTrailing anchor keeps the menu's
        // right edge aligned with the globe button while expanding left + below.
        DSDropdownMenu(
            expanded = langMenuOpen.value,
            onExpandedChange = { langMenuOpen.value = it },
            alignment = DSDropdownAlignment.BottomTrailing,
            width = 190.dp,
            anchor = {
                DSIconButton(
                    onClick = { langMenuOpen.value = !langMenuOpen.value },
                    size = 44.dp,
                    glyph = { TopBarLanguageIcon(viewModel, strings) },
                )
            },
        ) {
            // Inner scroll container so the list stays usable once it grows
            // past the 170 dp height cap.
            Column(
                modifier =
                    Modifier
                        .heightIn(max = 170.dp)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Null means no language filter. This row is selected only while no language is
                // chosen, and picking it clears the filter and closes the menu.
                DSDropdownMenuRow(
                    text = strings.allLanguages,
                    selected = viewModel.preferredLanguage == null,
                    onSelect = {
                        viewModel.setPreferredLanguage(null)
                        langMenuOpen.value = false
                    },
                )
                // Each available language gets one row, marked selected when it equals the current
                // preference. If the list is empty, only the all-languages row appears.
                viewModel.availableLanguages.forEach { lang ->
                    DSDropdownMenuRow(
                        text = strings.contentLanguage(lang),
                        selected = viewModel.preferredLanguage == lang,
                        onSelect = {
                            viewModel.setPreferredLanguage(lang)
                            langMenuOpen.value = false
                        },
                    )
                }
            }
        }
        // Tapping mute also closes the language menu before the action runs, so the dropdown never
        // stays open behind it.
        DSIconButton(
            onClick = {
                langMenuOpen.value = false
                actions.onToggleMute()
            },
            size = 44.dp,
            glyph = { TopBarMuteIcon() },
        )
        DSIconButton(
            onClick = actions.onReload,
            size = 44.dp,
            glyph = { TopBarRefreshIcon() },
        )
        // While settings is open the gear gets the accent gradient and an
        // accent-tinted backplate so the topbar signals the current screen.
        DSIconButton(
            onClick = actions.onOpenSettings,
            size = 44.dp,
            backgroundColor =
                if (isSettingsActive) DSColor.navActiveBackground else DSColor.surfaceInput,
            glyph = {
                if (isSettingsActive) {
                    // Same glyph and size as the inactive case. Only the tint changes, so the
                    // button does not shift when settings opens.
                    DSIcon(
                        ZoltIcons.gearshapeFill,
                        size = 18f,
                        tint = DSGradient.accent,
                    )
                } else {
                    DSIcon(ZoltIcons.gearshapeFill, size = 18f, tint = DSColor.textPrimary)
                }
            },
        )
        // No profile yet → no card.
        profile?.let { ProfileCard(profile = it, state = menu) }
    }
}

@Composable
private fun TopBarMuteIcon() {
    DSIcon(ZoltIcons.speakerSlash, size = 18f, tint = DSColor.textPrimary)
}

@Composable
private fun TopBarRefreshIcon() {
    DSIcon(ZoltIcons.refresh, size = 18f, tint = DSColor.textPrimary)
}

// Accent tint while a language filter is selected, quaternary otherwise.
@Composable
private fun TopBarLanguageIcon(
    viewModel: MainViewModel,
    strings: Strings,
) {
    // The globe carries the all-languages label as its accessibility description, in both tint
    // states.
    DSIcon(
        ZoltIcons.globe,
        size = 18f,
        tint = if (viewModel.preferredLanguage != null) DSColor.accentAlt else DSColor.textQuaternary,
        modifier = Modifier.semantics { contentDescription = strings.allLanguages },
    )
}
