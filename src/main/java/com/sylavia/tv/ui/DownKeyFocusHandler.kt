package com.sylavia.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Remote down moves focus to the detail play button; the event counts as handled only if the focus request succeeds.
 */
class DownKeyFocusHandler(
    private val boxScope: BoxScope,
    private val detailPlayFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the down key press is consumed; key-up and other keys fall through unhandled.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) {
            return false
        }
        // An exception from requestFocus is caught and reported as unhandled.
        return runCatching { detailPlayFocus.requestFocus() }.isSuccess
    }
}
