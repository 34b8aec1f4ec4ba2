package com.sylavia.tv.ui

import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/** Tracks a held OK/Enter so a key repeat fires a secondary action once instead of the tap. */
class OkLongPress(private val action: State<() -> Unit>) {
    private var fired = false
    val modifier: Modifier =
        Modifier.onPreviewKeyEvent { ev ->
            val e = ev.nativeKeyEvent
            if (ev.type != KeyEventType.KeyDown || !isOkKey(ev)) return@onPreviewKeyEvent false
            // A first press (repeatCount 0) resets the flag and passes through, so a short tap
            // still reaches onClick.
            if (e.repeatCount == 0) {
                fired = false
                return@onPreviewKeyEvent false
            }
            // Later repeats are consumed, and the action runs only once per hold.
            if (!fired) {
                fired = true
                action.value()
            }
            true
        }

    /** Wraps the plain onClick so the key-up of a consumed long-press doesn't also fire it. */
    fun click(onClick: () -> Unit): () -> Unit = { if (fired) fired = false else onClick() }
}
