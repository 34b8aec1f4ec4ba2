package com.sylavia.tv.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sylavia.core.player.MediaTrack
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.PlayerRequest
import com.sylavia.presentation.PlayerViewModel
import com.sylavia.presentation.i18n.Strings
import com.sylavia.tv.TvState

@Suppress("unused")
@Composable
fun TvPlayerScreen(state: TvState, request: PlayerRequest, onBack: () -> Unit) {
    val model = rememberPlayerViewModel(request, state.prefs)

    Box(Modifier.fillMaxSize().background(DSColor.background)) {
        InvertibleVideoSurface(model = model, contain = true, modifier = Modifier.fillMaxSize())

        // The error overlay sits on top of the video only while an error code is set. Dismiss
        // routes through the same handler as a player tap.
        model.playback.error?.let { code ->
            CompositionLocalProvider(
                LocalDSStrings provides DSStrings,
                LocalDSColor provides DSColor,
                LocalDSFont provides DSFont
            ) {
                Column(
                    Modifier.fillMaxWidth().align(Alignment.Center).padding(horizontal = DS32),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DSText(Strings.playbackFailed, DSFont.headline)
                    Spacer(Modifier.height(DS8))
                    DSText(errorText(code, DSStrings), DSFont.body, color = DSColor.textSecondary)
                    Spacer(Modifier.height(DS12))
                    DSButton(Strings.dismiss, onClick = model::onPlayerTap)
                }
            }
        }
    }
}

@Suppress("unused")
@Composable
private fun Hud(model: PlayerViewModel, visible: Boolean, selection: HudSelection, scrubPosition: Double?) {
    CompositionLocalProvider(LocalDSColor provides DSColor) {
        AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
            // The four colours spread evenly, dark at the top and bottom with a clear middle
            // third, so the title and bottom controls stay legible over the video.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(
                            androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.8f),
                            androidx.compose.ui.graphics.Color.Transparent,
                            androidx.compose.ui.graphics.Color.Transparent,
                            androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.9f)
                        )
                    )
                ).padding(DS16)
            ) {
                Column(Modifier.fillMaxSize()) {
                    // The title row is left out entirely when there is no title. The orEmpty call
                    // covers a null read at render time.
                    if (model.playback.title != null) {
                        DSText(
                            model.playback.title.orEmpty(),
                            DSFont.headline,
                            lineLimit = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // This spacer and the one after the transport row take equal weight, which
                    // keeps the transport row vertically centred.
                    Spacer(Modifier.weight(1f))

                    // Center transport: skip-back, play/pause, skip-forward
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(DS32, Alignment.CenterHorizontally)
                    ) {
                        // Each button is highlighted only when the HUD selection is that exact
                        // centre control.
                        CenterButton(HudControl.back30, selection == HudSelection.center(HudControl.back30), { model.skip(-30.0) }, DSIcon.backward30s, 52.dp)
                        CenterButton(HudControl.play, selection == HudSelection.center(HudControl.play), model::togglePlay, if (model.playback.isPlaying) DSIcon.pause else DSIcon.play, 80.dp)
                        CenterButton(HudControl.skip30, selection == HudSelection.center(HudControl.skip30), { model.skip(30.0) }, DSIcon.forward30s, 52.dp)
                    }

                    Spacer(Modifier.weight(1f))

                    // Bottom: chips + timeline
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(DS8)
                    ) {
                        DSIconButton(DSIcon.backward10s, model::cycleAspect)
                        // Shown only when the stream has audio tracks, and highlighted once one is
                        // selected. The subtitle pill below follows the same rule.
                        if (model.playback.availableAudioTracks.isNotEmpty()) {
                            PillButton(model.selectedAudioTrackId != null, { DSText(Strings.audioTracks, DSFont.caption1) }) { model.onPanelSelected(PlayerPanel.audio) }
                        }
                        if (model.playback.availableSubtitleTracks.isNotEmpty()) {
                            PillButton(model.selectedSubtitleTrackId != null, { DSText(Strings.subtitleTracks, DSFont.caption1) }) { model.onPanelSelected(PlayerPanel.subtitles) }
                        }
                        // Highlighted whenever the speed is anything other than normal 1.0.
                        PillButton(model.playbackSpeed != 1.0f, { Icon(Icons.Filled.Speed, null, Modifier.size(14.dp)) }) { model.onPanelSelected(PlayerPanel.speed) }
                        DSIconButton(DSIcon.pipWindow, model::enterPictureInPicture)
                    }
                    Spacer(Modifier.height(DS8))
                    TimeBar(
                        model = model,
                        active = HudSelection.timeline == selection,
                        scrubPosition = scrubPosition
                    )
                }
            }
        }
    }
}

@Suppress("unused")
@Composable
private fun TimeBar(model: PlayerViewModel, active: Boolean, scrubPosition: Double?) {
    CompositionLocalProvider(LocalDSColor provides DSColor) {
        val p = model.playback
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DS12)
        ) {
            // A non-null scrub position replaces the playback time in the left label while
            // scrubbing. Null falls back to the current time.
            val shown = scrubPosition ?: p.currentTime
            DSText(
                clock(shown),
                DSFont.monospacedCaption1,
                color = DSColor.textPrimary
            )
            // The fixed 24 dp box keeps the row height steady when the bar grows from 3 to 6 dp on
            // selection.
            Box(Modifier.weight(1f).height(24.dp), contentAlignment = Alignment.Center) {
                Box(
                    Modifier.fillMaxWidth().height(if (active) 6.dp else 3.dp)
                        .clip(RoundedCornerShape(DSRadius.pill))
                        .background(DSColor.fillTertiary)
                )
                // Drawn over the full-width track in the same centred box. Both bars switch height
                // on the same flag, so the fill stays aligned with the track.
                Box(
                    Modifier.fillMaxWidth(fraction = p.progress.toFloat()).height(if (active) 6.dp else 3.dp)
                        .clip(RoundedCornerShape(DSRadius.pill))
                        .background(DSColor.accentGradient)
                )
            }
            DSText(
                clock(p.duration),
                DSFont.monospacedCaption1,
                color = DSColor.textPrimary
            )
        }
    }
}

/**
 * Formats seconds as a clock, dropping the fraction. Hours appear only from one hour up, and
 * minutes are padded only then: 59.9 gives "0:59", 3725.9 gives "1:02:05".
 */
private fun clock(seconds: Double): String {
    // toLong truncates toward zero and Kotlin maps NaN to 0, so NaN, negative and sub-second
    // values all show as "0:00".
    val total = seconds.toLong().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

@Suppress("unused")
@Composable
private fun SpeedPanel(model: PlayerViewModel, modifier: Modifier, onDismiss: () -> Unit) {
    CompositionLocalProvider(LocalDSColor provides DSColor) {
        Column(
            modifier.clip(DSRadius.Shapes.large).background(DSColor.background)
                .padding(DS16),
            verticalArrangement = Arrangement.spacedBy(DS12)
        ) {
            DSText(Strings.speed, DSFont.caption2)
            Row(horizontalArrangement = Arrangement.spacedBy(DS8)) {
                // All five rates are exact in binary floating point, so the == check against the
                // stored speed marks the chosen one.
                listOf(0.5f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { rate ->
                    DSButton(
                        "${rate}x",
                        style = if (model.playbackSpeed == rate) DSButtonStyle.filled else DSButtonStyle.glass,
                        onClick = { model.setPlaybackSpeed(rate); onDismiss() }
                    )
                }
            }
        }
    }
}

@Suppress("unused")
@Composable
private fun TracksPanel(model: PlayerViewModel, modifier: Modifier) {
    CompositionLocalProvider(LocalDSColor provides DSColor) {
        // The height cap comes before verticalScroll, so lists taller than 260 dp scroll inside
        // the panel instead of growing it.
        Column(
            modifier.clip(DSRadius.Shapes.large).background(DSColor.background)
                .padding(DS16)
                .heightIn(max = 260.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(DS6)
        ) {
            // Any panel other than audio, including one set from the speed pill, renders the
            // subtitle list.
            when (model.activePanel) {
                PlayerPanel.audio -> {
                    DSText(Strings.audioTracks, DSFont.caption2)
                    model.playback.availableAudioTracks.forEach { track ->
                        TrackRow(track, model.selectedAudioTrackId == track.id, Modifier) { model.selectAudioTrack(track.id) }
                    }
                }
                else -> {
                    DSText(Strings.subtitleTracks, DSFont.caption2)
                    model.playback.availableSubtitleTracks.forEach { track ->
                        TrackRow(track, model.selectedSubtitleTrackId == track.id, Modifier) { model.selectSubtitleTrack(track.id) }
                    }
                }
            }
        }
    }
}

@Composable
private fun TrackRow(track: MediaTrack, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The hover state only changes the background. Clicks go through the same interaction source.
    val interaction = rememberDSInteraction()
    Row(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.navRow))
            .background(if (interaction.isHovering) Color.White.copy(alpha = 0.1f) else Color.Transparent)
            .dsClickable(interaction.source, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The weighted label takes the free width and truncates to one line, which pins the
        // checkmark to the end.
        DSText(track.label, Modifier.weight(1f), DSFont.body, lineLimit = 1)
        if (selected) DSIcon(ZoltIcons.checkmark, size = 12.dp, tint = DSColor.accentStart)
    }
}

/**
 * Matches by substring, not equality, and the order decides. A code containing both "TIMEOUT" and
 * a network marker maps to the timeout message.
 */
private fun errorText(code: String, strings: com.sylavia.presentation.i18n.Strings): String = when {
    code.contains("TIMEOUT") -> strings.streamTimeout
    code.contains("BAD_HTTP_STATUS") || code.contains("NETWORK_CONNECTION_FAILED") -> strings.cannotOpenStream
    else -> strings.playbackFailedDetail(code)
}
