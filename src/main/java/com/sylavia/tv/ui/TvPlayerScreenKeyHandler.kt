package com.sylavia.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.sylavia.core.player.PlaybackState
import com.sylavia.presentation.PlayerViewModel

/** RC shortcuts + D-pad/clicker model; returns true when the key was consumed. */
internal class TvPlayerScreenKeyHandler(
    private val showHud: () -> Int,
    private val viewModel: PlayerViewModel,
    private val isVod: Boolean,
    private val panelState: MutableState<PlayerPanel?>,
    private val selectionState: MutableState<HudSelection?>,
    private val scrubPositionState: MutableState<Double?>,
    private val centerControls: List<HudControl>,
    private val bottomControls: List<HudControl>,
    private val hudVisibleState: MutableState<Boolean>,
) {
    private var panel by panelState
    private var selection by selectionState
    private var scrubPosition by scrubPositionState
    private var hudVisible by hudVisibleState

    operator fun invoke(event: KeyEvent): Boolean {
        var consumed = false
        // Only key-down is handled. With a panel open nothing is consumed, so the panel gets the
        // keys. Back is never consumed here.
        if (event.type == KeyEventType.KeyDown && panel == null && event.key != Key.Back) {
            // Any key-down, even an unhandled one, shows the HUD first. An up-press on the top row
            // relies on this order to hide it again.
            showHud()
            when (event.key) {
                // RC shortcuts --------------------------------------------
                Key.MediaPlayPause, Key.Spacebar -> {
                    viewModel.togglePlayPause()
                    consumed = true
                }
                Key.MediaPlay -> {
                    // Play acts only when paused, so a repeated Play press never pauses.
                    if (viewModel.playbackState == PlaybackState.Paused) viewModel.togglePlayPause()
                    consumed = true
                }
                Key.MediaPause -> {
                    if (viewModel.playbackState == PlaybackState.Playing) viewModel.togglePlayPause()
                    consumed = true
                }
                // Live streams still consume rewind and fast-forward, but they never seek.
                Key.MediaRewind -> { if (isVod) viewModel.skip(-10.0); consumed = true }
                Key.MediaFastForward -> { if (isVod) viewModel.skip(10.0); consumed = true }
                Key.Menu -> {
                    // The selection is cleared before the panel opens, so closing the panel starts
                    // with no row selected.
                    select(selectionState, scrubPositionState, null)
                    panel = PlayerPanel.Tracks
                    consumed = true
                }

                // selection model -----------------------------------------
                else -> {
                    val sel = selection
                    if (sel == null) {
                        // Nothing selected yet: enter a row, or skip with left/right.
                        when (event.key) {
                            Key.DirectionCenter, Key.Enter, Key.DirectionUp -> {
                                enterRow(centerControls, selectionState, scrubPositionState, HudRow.Center)
                                consumed = true
                            }
                            // Live streams have no timeline row, so down enters the center row
                            // instead.
                            Key.DirectionDown -> {
                                enterRow(
                                    centerControls,
                                    selectionState,
                                    scrubPositionState,
                                    if (isVod) HudRow.Timeline else HudRow.Center,
                                )
                                consumed = true
                            }
                            // With nothing selected, left and right skip 10 s on VOD instead of
                            // entering a row.
                            Key.DirectionLeft -> { if (isVod) viewModel.skip(-10.0); consumed = true }
                            Key.DirectionRight -> { if (isVod) viewModel.skip(10.0); consumed = true }
                        }
                    } else when (event.key) {
                        Key.DirectionCenter, Key.Enter -> {
                            activate(
                                viewModel,
                                scrubPositionState,
                                centerControls,
                                bottomControls,
                                selectionState,
                                panelState,
                                sel,
                            )
                            consumed = true
                        }
                        Key.DirectionLeft, Key.DirectionRight -> {
                            val forward = event.key == Key.DirectionRight
                            if (sel.row == HudRow.Timeline) {
                                // Accelerate on long-press: 10 s steps, faster when held.
                                val step = when {
                                    // For example, the first press is 10 s, repeats 1 to 15 are 30
                                    // s each, and later repeats are 60 s each.
                                    event.nativeKeyEvent.repeatCount > 15 -> 60.0
                                    event.nativeKeyEvent.repeatCount > 0 -> 30.0
                                    else -> 10.0
                                }
                                // The first scrub step starts from the playback position. Later
                                // steps add to the pending scrub value.
                                val base = scrubPosition ?: viewModel.currentPosition
                                // The value is clamped to [0, duration]. For example, 5 s minus a
                                // 10 s step gives 0.
                                scrubPosition = (base + if (forward) step else -step)
                                    .coerceIn(0.0, viewModel.duration)
                            } else {
                                val size = controlsOf(centerControls, bottomControls, sel.row).size
                                // The index is clamped and does not wrap, so it stays put at
                                // either end.
                                selection = sel.copy(
                                    index = (sel.index + if (forward) 1 else -1).coerceIn(0, size - 1),
                                )
                            }
                            consumed = true
                        }
                        Key.DirectionUp -> {
                            val above = rowAbove(isVod, sel.row)
                            if (above != null) enterRow(centerControls, selectionState, scrubPositionState, above)
                            else {
                                select(selectionState, scrubPositionState, null)
                                // Set after showHud() above, so leaving the top row hides the HUD.
                                hudVisible = false
                            }
                            consumed = true
                        }
                        Key.DirectionDown -> {
                            val below = rowBelow(isVod, sel.row)
                            // Down on the bottom row is still consumed, and the selection stays
                            // where it is.
                            if (below != null) enterRow(centerControls, selectionState, scrubPositionState, below)
                            consumed = true
                        }
                    }
                }
            }
        }
        // Unhandled keys return false so other handlers receive them.
        return consumed
    }
}
