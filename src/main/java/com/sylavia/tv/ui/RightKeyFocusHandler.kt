package com.sylavia.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Remote right moves focus to the page content; the event counts as handled only if the focus request succeeds.
 */
class RightKeyFocusHandler(
    private val rowScope: RowScope,
    private val contentFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and every other key return false, so they continue to other handlers.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionRight) {
            return false
        }
        // A throw from requestFocus yields false instead of crashing the key dispatch.
        return runCatching {
            contentFocus.requestFocus()
        }.isSuccess
    }
}
