/*
 * Provides three Compose input controls: a single-line text field with optional password masking
 * and a reveal toggle, a static gradient progress bar, and an interactive slider. None of them
 * stores the value it shows, so the caller must feed every update back in. The slider attaches two
 * pointer handlers to one box: one follows press and drag and reports fractions, the other follows
 * hover to move a preview position. Both handlers share the dragging flag and previewFraction, and
 * previewFraction also drives an optional floating value label. Every fraction is clamped to 0..1
 * before it sizes a bar or reaches a callback.
 */
package com.sylavia.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSControl
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The text shown always comes from value, so onValueChange must write the new string back to the
 * caller's state or typing has no visible effect; only the reveal toggle lives here.
 */
@Composable
fun DSTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    onDone: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(DSRadius.input)
    // Has an effect only when isPassword is true; it survives recomposition but starts hidden
    // again whenever the field re-enters composition.
    var revealed by remember { mutableStateOf(false) }

    // The IME action becomes Done only when onDone is supplied, and the keyboard action invokes
    // onDone only if it is non-null, so without it the key triggers nothing extra.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = DSFont.bodyMedium.copy(color = DSColor.textPrimary),
        cursorBrush = SolidColor(DSColor.textPrimary),
        visualTransformation = if (isPassword && !revealed) PasswordVisualTransformation('•') else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        modifier = modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .height(DSControl.height)
                    .clip(shape)
                    .background(DSColor.surfaceInput)
                    .border(1.dp, DSColor.borderMedium, shape)
                    .padding(horizontal = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text area all the width left after the eye icon and the 8dp
                // gap.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is stacked under the inner field in the same Box and appears
                    // only while value is empty, so it disappears on the first typed character,
                    // not on focus.
                    if (value.isEmpty()) {
                        DSText(placeholder, style = DSFont.bodyMedium, color = DSColor.textQuaternary, maxLines = 1)
                    }
                    inner()
                }
                if (isPassword) {
                    // Remembered inside the isPassword branch, so it exists only while the toggle
                    // icon is part of the row.
                    val interaction = rememberDSInteraction()
                    // A tap flips revealed, which switches visualTransformation between bullet
                    // masking and plain text on the next recomposition.
                    Box(
                        modifier = Modifier.dsClickable(interaction.source, onClick = { revealed = !revealed }),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Shows eye while the text is masked and eyeSlash while it is revealed.
                        DSIcon(if (revealed) ZoltIcons.eyeSlash else ZoltIcons.eye, 13.dp, DSColor.textTertiary)
                    }
                }
            }
        },
    )
}

/**
 * 渐变进度条（默认 4dp 高）。
 * - [progress]：0..1，超出范围会被夹取；动画由调用方决定。
 */
@Composable
fun DSGradientProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    color: Color = Color.White.copy(alpha = 0.08f),
) {
    // A radius of half the height rounds the ends fully, so the default 4dp bar gets a 2dp radius.
    val shape = RoundedCornerShape(height / 2)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(color),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill fraction is clamped, so progress 1.3 fills the full width and -0.2 fills none.
        // The same shape clips it so its leading end is rounded too.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .clip(shape)
                .background(DSGradient.accent),
        )
    }
}

/**
 * 进度条：track 底色之上依次绘制缓冲条与渐变进度条；按下/拖动时回调 [onValueChange]，
 * 开始与结束拖动时回调 [onEditingChanged]。
 *
 * `value` / `buffer` 都是 0..1；`valueLabel` 给定时（如 `{ s -> fmt(s * total) }`）hover 或拖动预览时
 * 在点位上方显示数字。默认 `null` 关闭 tooltip。
 */
@Composable
fun DSSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    buffer: Float? = null,
    height: Dp = 5.dp,
    touchHeight: Dp = 22.dp,
    onEditingChanged: ((Boolean) -> Unit)? = null,
    valueLabel: ((Float) -> String)? = null,
) {
    // Set by the drag handler and read by the hover handler, so hover updates never overwrite the
    // preview during a drag.
    var dragging by remember { mutableStateOf(false) }
    // hover 或拖动时的预览位置；release 时若指针在范围外则清掉
    var previewFraction by remember { mutableStateOf<Float?>(null) }
    // 用 rememberUpdatedState 让 pointerInput(Unit) 始终看到最新 lambda；调用方每次 recompose
    // 传入新 lambda 时不会重启 pointerInput（重启会丢失 dragging 状态）
    val currentOnValueChange by androidx.compose.runtime.rememberUpdatedState(onValueChange)
    val currentOnEditingChanged by androidx.compose.runtime.rememberUpdatedState(onEditingChanged)
    val trackShape = RoundedCornerShape(height / 2)

    // Maps a pointer x to a 0..1 fraction: x 150 on a 300px box gives 0.5, x -20 gives 0, and a
    // zero width gives 0 instead of dividing by zero.
    fun fractionFor(x: Float, width: Int): Float = if (width <= 0) 0f else (x / width).coerceIn(0f, 1f)

    // The box is touchHeight tall (22dp by default) with the 5dp bars centred in it, which
    // enlarges the hit area. Both pointerInput blocks are keyed on Unit, so they are never
    // restarted and must read callbacks through the updated states.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(touchHeight)
            // 鼠标悬停时光标变手
            .pointerHoverIcon(PointerIcon.Hand)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // With requireUnconsumed false, a press still starts a drag even when another
                    // handler has already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    dragging = true
                    currentOnEditingChanged?.invoke(true)
                    // A press jumps the value straight to the press point before any movement, and
                    // the editing start is reported before that value.
                    val fraction = fractionFor(down.position.x, size.width)
                    previewFraction = fraction
                    currentOnValueChange(fraction)
                    // 消费 down 事件，避免传递到父层
                    down.consume()
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the pointer that started the gesture is followed. An event without
                        // its change ends editing just as a release would.
                        val ch = event.changes.firstOrNull { it.id == down.id }
                        if (ch == null) {
                            dragging = false
                            currentOnEditingChanged?.invoke(false)
                            break
                        }
                        val f = fractionFor(ch.position.x, size.width)
                        previewFraction = f
                        // Every event for that pointer reports a value, including the release
                        // event, so the final position arrives before onEditingChanged(false).
                        currentOnValueChange(f)
                        // 拖动过程也消费，避免冒泡到父层
                        ch.consume()
                        // The release check comes after the value is reported, so lifting the
                        // finger never drops the last position.
                        if (!ch.pressed) {
                            dragging = false
                            currentOnEditingChanged?.invoke(false)
                            break
                        }
                    }
                }
            }
            // 额外 pointerInput：仅监听 hover enter/move/exit/release 事件，更新 previewFraction（不带拖动）
            .pointerInput(Unit) {
                // Runs independently of the drag handler and looks only at the first change of
                // each event.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val ch = event.changes.firstOrNull() ?: continue
                        when (event.type) {
                            PointerEventType.Enter, PointerEventType.Move -> {
                                // The preview follows the pointer only when no drag is active,
                                // because the drag handler sets it during a drag.
                                if (!dragging) previewFraction = fractionFor(ch.position.x, size.width)
                            }
                            // During a drag the preview is kept, so the label stays visible while
                            // the pointer is outside the bar.
                            PointerEventType.Exit -> {
                                // 拖动期间 mouse 离开 bar 时不清预览
                                if (!dragging) previewFraction = null
                            }
                            PointerEventType.Release -> {
                                // On release the preview is cleared only if the pointer ended
                                // outside the box; inside it, the label stays at the hover
                                // position.
                                if (ch.position.x !in 0f..size.width.toFloat() ||
                                    ch.position.y !in 0f..size.height.toFloat()) previewFraction = null
                            }
                            else -> {}
                        }
                    }
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // track 底色 rgba(255,255,255,0.18)
        Box(
            Modifier.fillMaxWidth().height(height).clip(trackShape).background(Color.White.copy(alpha = 0.18f)),
        )
        // Drawn after the track and before the value bar so the value bar covers it; a null buffer
        // skips it.
        if (buffer != null) {
            Box(
                Modifier.fillMaxWidth(buffer.coerceIn(0f, 1f)).height(height)
                    .clip(trackShape)
                    .background(Color.White.copy(alpha = 0.4f)),
            )
        }
        // Drawn last so it sits on top of the buffer bar, clamped the same way.
        Box(
            Modifier.fillMaxWidth(value.coerceIn(0f, 1f)).height(height)
                .clip(trackShape)
                .background(DSGradient.accent),
        )
        // tooltip：valueLabel 给了 + hover/拖动预览 → 在点位上方显示数字
        val label = valueLabel
        // Local copies let the null checks smart-cast and give label and position a single
        // consistent read.
        val frac = previewFraction
        // The label appears only when valueLabel is given and a preview exists, and it formats the
        // preview fraction, not the committed value.
        if (label != null && frac != null) {
            DSText(
                text = label(frac),
                style = DSFont.footnote,
                color = DSColor.textPrimary,
                maxLines = 1,
                modifier = Modifier
                    // 按点位居中并夹在宽度内；layout height=0 让它不占位
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(Constraints())
                        // Measuring with empty Constraints keeps the label's natural width. total
                        // is the slider width that the label is positioned across.
                        val total = constraints.maxWidth
                        // A height of 0 keeps the label from taking space in the Box, so it floats
                        // above the bar without shifting anything.
                        layout(width = total, height = 0) {
                            // Centres the label on the point, then clamps it inside the slider.
                            // With total 300, frac 0.5 and a 60px label, cx = 120; with frac 0.99,
                            // cx = 267, clamped to 240. y lifts it by its own height plus 10dp.
                            val cx = (total * frac) - placeable.width / 2f
                            placeable.place(
                                x = cx.roundToInt().coerceIn(0, max(0, total - placeable.width)),
                                y = -placeable.height - 10.dp.roundToPx(),
                            )
                        }
                    }
                    .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}
