package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSControl
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.DSTextField
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction

/**
 * TV text field using a two-phase focus pattern to coexist with TV remote arrow keys:
 * - **Not editing**: shows a clickable box. Arrow keys move focus between fields.
 *   Center/Enter taps the box to activate editing mode.
 * - **Editing**: the text field gets focus, keyboard appears. Back/Escape **or**
 *   Up/Down dismisses the keyboard and returns to the non-editing state.
 *   Left/Right are left to the text field.
 */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    focusRequester: FocusRequester = remember { FocusRequester() },
    autoFocus: Boolean = false,
    initiallyEditing: Boolean = false,
    onDone: (() -> Unit)? = null,
    /** Called each time the (non-editing) field takes focus. */
    onFocused: () -> Unit = {},
) {
    // initiallyEditing is read only on first composition; later changes are ignored.
    var isEditing by remember { mutableStateOf(initiallyEditing) }
    // Single flag that transfers focus back to the clickable non-editing box via
    // LaunchedEffect once the non-editing layout is composed.
    var returnFocusToNonEditing by remember { mutableStateOf(false) }
    // The caller's focusRequester is attached only to the box, so the field needs its own
    // requester.
    val editingFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Stop-editing: called from the dismiss key handler, onDone and the onFocusChanged
    // path. Once isEditing is false, the onFocusChanged path no longer calls it.
    val stopEditing = {
        keyboardController?.hide()
        isEditing = false
        returnFocusToNonEditing = true
    }

    if (isEditing) {
        // Whether the field has gained focus since editing started.
        var hasFocus by remember { mutableStateOf(false) }
        DSTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            isPassword = isPassword,
            onDone = {
                stopEditing()
                onDone?.invoke()
            },
            modifier = modifier
                .focusRequester(editingFocusRequester)
                .onFocusChanged { state ->
                    if (state.hasFocus) hasFocus = true
                    // Only a focus loss after the field was focused stops editing, so the
                    // initial not-yet-focused frame is ignored.
                    else if (hasFocus && isEditing) stopEditing()
                }
                .onPreviewKeyEvent { event ->
                    val isExitKey = event.key == Key.Back ||
                        event.key == Key.DirectionUp ||
                        event.key == Key.DirectionDown ||
                        // Hardware Escape
                        event.key == Key.Escape
                    // Editing stops only on the key release. The press of an exit key is consumed
                    // too, so neither the field nor focus traversal acts on it.
                    if (event.type == KeyEventType.KeyUp && isExitKey) {
                        stopEditing()
                        true
                    } else {
                        // Left, Right and all other keys return false and reach the field; exit
                        // keys are swallowed on every event type.
                        isExitKey
                    }
                },
        )

        // This runs every time editing starts, since the branch is recomposed fresh after each
        // switch.
        LaunchedEffect(Unit) {
            // Focus failures are ignored
            runCatching { editingFocusRequester.requestFocus() }
            keyboardController?.show()
        }
    } else {
        // Non-editing: clickable box. No text field, no IME — arrow keys work normally.
        val interaction = rememberDSInteraction()
        val isFocused = interaction.isHovering
        val fieldShape = RoundedCornerShape(DSRadius.input)
        Box(
            modifier = modifier
                .focusRequester(focusRequester)
                .onFocusChanged { if (it.isFocused) onFocused() }
                .fillMaxWidth()
                .height(DSControl.height)
                .clip(fieldShape)
                .background(DSColor.surfaceInput)
                .border(
                    width = if (isFocused) 2.dp else 1.dp,
                    color = if (isFocused) DSColor.accentStart else DSColor.borderMedium,
                    shape = fieldShape,
                )
                .dsClickable(interaction.source) {
                    // The box is replaced by the text field, whose effect then takes focus and
                    // shows the keyboard.
                    isEditing = true
                }
                .padding(horizontal = 13.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // An empty value shows the placeholder, even for password fields.
            if (value.isEmpty()) {
                DSText(
                    text = placeholder,
                    font = DSFont.bodyMedium,
                    color = DSColor.textQuaternary,
                    maxLines = 1,
                )
            } else if (isPassword) {
                // One dot per UTF-16 char, e.g. "abc" shows three dots; a surrogate-pair character
                // shows two.
                DSText(
                    text = "•".repeat(value.length),
                    font = DSFont.bodyMedium,
                    maxLines = 1,
                )
            } else {
                DSText(
                    text = value,
                    font = DSFont.bodyMedium,
                    maxLines = 1,
                )
            }
        }

        // Return focus to the box after editing has stopped.
        LaunchedEffect(returnFocusToNonEditing) {
            if (returnFocusToNonEditing) {
                runCatching { focusRequester.requestFocus() }
                // Resetting to false lets the next stopEditing change the key again and rerun this
                // effect.
                returnFocusToNonEditing = false
            }
        }

        // The branch re-enters composition after every editing session, so with autoFocus this
        // request also repeats then.
        if (autoFocus) {
            // Request focus on first composition
            LaunchedEffect(Unit) {
                runCatching { focusRequester.requestFocus() }
            }
        }
    }
}
