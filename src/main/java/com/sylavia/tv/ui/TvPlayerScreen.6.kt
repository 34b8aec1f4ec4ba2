package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.sylavia.core.player.MediaTrack
import com.sylavia.core.player.VideoAspectMode
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.PlayerViewModel
import com.sylavia.presentation.aspectLabel
import com.sylavia.presentation.qualityLabels
import com.sylavia.presentation.i18n.LocalStrings

// The tracks panel lists the quality, audio, subtitle and aspect choices.
// The first entry of the first non-empty section (or the current quality) receives initial focus.
@Composable
private fun TracksPanel(
    model: PlayerViewModel,
    modifier: Modifier
) {
    val s = LocalStrings.current
    val focus = remember { FocusRequester() }
    Column(
        modifier = modifier
            .padding(24.dp)
            .width(320.dp)
            .clip(RoundedCornerShape(DSRadius.modal))
            .background(DSColor.surfaceSidebar.copy(alpha = 0.96f))
            .border(1.dp, DSColor.borderSubtle, RoundedCornerShape(DSRadius.modal))
            .modalFocusTrap()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // A single variant offers no choice, so the quality section is hidden unless there are at
        // least two.
        val variants = model.qualityVariants.takeIf { it.size > 1 }.orEmpty()
        if (variants.isNotEmpty()) {
            val labels = qualityLabels(variants, s)
            val current = model.currentQualityVariant
            // With no current variant the header shows a dash.
            val currentQualityLabel = current?.let { labels[it.contentId] } ?: "—"
            DSText(
                s.qualityMenu(currentQualityLabel),
                Modifier.padding(6.dp),
                style = DSFont.caption,
                color = DSColor.textQuaternary
            )
            variants.forEachIndexed { index, video ->
                val isSelected = video.contentId == current?.contentId
                TrackRow(
                    track = MediaTrack(index, labels.getValue(video.contentId)),
                    selected = isSelected,
                    modifier = if (isSelected || (current == null && index == 0)) Modifier.focusRequester(focus) else Modifier
                ) { model.selectQuality(video) }
            }
        }
        val audioTracks = model.audioTracks
        val currentAudioLabel = audioTracks.firstOrNull { it.id == model.selectedAudioTrack }?.label ?: s.none
        DSText(
            s.audioMenu(currentAudioLabel),
            Modifier.padding(start = 6.dp, top = if (variants.isEmpty()) 6.dp else 12.dp, end = 6.dp, bottom = 6.dp),
            style = DSFont.caption,
            color = DSColor.textQuaternary
        )
        audioTracks.forEachIndexed { index, track ->
            TrackRow(
                track = track,
                selected = track.id == model.selectedAudioTrack,
                modifier = if (variants.isEmpty() && index == 0) Modifier.focusRequester(focus) else Modifier
            ) { model.selectAudioTrack(track) }
        }
        // The synthetic "none" entry with id -1 comes first, so this list is never empty and the
        // subtitle fallback always has a row to focus.
        val subtitles = listOf(MediaTrack(-1, s.none)) + model.subtitleTracks
        val currentSubtitleLabel = subtitles.firstOrNull { it.id == model.selectedSubtitleTrack }?.label ?: s.none
        DSText(
            s.subtitlesMenu(currentSubtitleLabel),
            Modifier.padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 6.dp),
            style = DSFont.caption,
            color = DSColor.textQuaternary
        )
        subtitles.forEachIndexed { index, track ->
            TrackRow(
                track = track,
                selected = track.id == model.selectedSubtitleTrack,
                modifier = if (variants.isEmpty() && audioTracks.isEmpty() && index == 0) Modifier.focusRequester(focus) else Modifier
            ) { model.selectSubtitleTrack(track) }
        }
        DSText(
            s.aspectMenu(aspectLabel(model.aspectMode, s)),
            Modifier.padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 6.dp),
            style = DSFont.caption,
            color = DSColor.textQuaternary
        )
        VideoAspectMode.entries.forEachIndexed { index, mode ->
            TrackRow(
                track = MediaTrack(index, aspectLabel(mode, s)),
                selected = mode == model.aspectMode,
                modifier = Modifier
            ) { model.changeAspectMode(mode) }
        }
    }
    // Runs once when the panel enters composition, after the rows have attached the requester.
    // runCatching absorbs the failure when no row holds it, for example when the current quality
    // is not among the variants.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
}
