package com.sylavia.tv.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * At 100 ms the loop makes at most ten focus requests per second.
 */
private const val RETRY_MILLIS = 100L

/**
 * Traps focus inside a modal: focus cannot leave the group, and whenever no
 * focusable inside the modal holds focus, focus is requested again every
 * [RETRY_MILLIS] until the modal has it back.
 */
@Composable
fun Modifier.modalFocusTrap(): Modifier {
    // Remembered so the effect keeps requesting on the same requester attached below.
    val requester = remember { FocusRequester() }
    var hasFocus by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // collectLatest cancels a running retry loop when hasFocus changes, so regaining focus
        // stops the requests at once instead of after the next delay.
        snapshotFlow { hasFocus }.collectLatest {
            if (it) return@collectLatest
            // Give the focus manager one frame to settle before requesting focus.
            withFrameNanos { }
            // Keep requesting focus until the modal holds it again.
            while (!hasFocus) {
                try {
                    requester.requestFocus()
                } catch (_: Throwable) {
                    // requestFocus throws if the node is detached; retry on
                    // next tick instead of crashing the LaunchedEffect.
                }
                delay(RETRY_MILLIS)
            }
        }
    }
    // onFocusChanged reads hasFocus, not isFocused, so focus on any child in the group counts as
    // the modal holding it.
    return this
        .focusRequester(requester)
        .onFocusChanged { hasFocus = it.hasFocus }
        .focusProperties {
            // Cancel up/down/left/right at the modal edge: focus stays on the
            // last focusable rather than escaping to whatever's behind the modal.
            exit = { FocusRequester.Cancel }
        }
        .focusGroup()
}
