package com.sylavia.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Swallows an OK key that was already held when this element appeared: until a fresh OK press
 * (key down without repeat) has been seen, OK repeats and the release are consumed.
 */
internal fun Modifier.ignoreHeldOk(): Modifier = composed {
    // Remembered, so it survives recomposition. Once true, every OK event passes through.
    var sawOkDown by remember { mutableStateOf(false) }
    onPreviewKeyEvent { keyEvent ->
        if (!isOkKey(keyEvent) || sawOkDown) return@onPreviewKeyEvent false
        // A repeat count of 0 marks a new press, not auto-repeat from a held key, so it is passed
        // on.
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.nativeKeyEvent.repeatCount == 0) {
            sawOkDown = true
            false
        } else {
            true
        }
    }
}
