package com.sylavia.tv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sylavia.core.model.Channel
import com.sylavia.core.model.WatchProgress
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSGradientProgressBar
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSPosterPlaceholder
import com.sylavia.designsystem.components.DSRemoteImage
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.dsFocusMemory
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.ChannelEPGInfo
import com.sylavia.presentation.displayTitle
import com.sylavia.presentation.i18n.LocalStrings
import kotlinx.datetime.Clock
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared reusable cells and grids for the TV browse screens:
 * **PosterCell** and **ChannelCell**, plus the grids that lay them out.
 */

/** Requester of the first content item to focus, if any. */
val LocalFirstContentFocus = compositionLocalOf<FocusRequester?> { null }

/** Moves focus to the first content item. */
val LocalFocusFirstContent = compositionLocalOf<() -> Unit> { {} }

/** Fixed poster width used by [PosterWrapGrid]. */
val HubPosterWidth = 120.dp

/** Wraps fixed-width posters into left-aligned rows of as many as fit,
 *  instead of an adaptive grid that stretches the cells. */
@Composable
fun <T> PosterWrapGrid(items: List<T>, cell: @Composable (T) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        val spacing = 14.dp
        // Adds one spacing to the width because n posters need only n-1 gaps. For example, 600dp
        // wide gives (600+14)/(120+14) = 4.58, so 4 posters (4*120 + 3*14 = 522dp). maxOf(1, …)
        // keeps the chunk size positive, since chunked(0) throws on narrow widths.
        val perRow = maxOf(1, ((maxWidth + spacing) / (HubPosterWidth + spacing)).toInt())
        Column(
            Modifier,
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty list yields no rows, and a short last chunk stays left-aligned rather than
            // stretched.
            for (chunk in items.chunked(perRow)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (item in chunk) {
                        Box(Modifier.width(HubPosterWidth)) { cell(item) }
                    }
                }
            }
        }
    }
}

/** Adaptive card grid with key-preserving cells. */
@Composable
fun <T> AdaptiveGrid(
    items: List<T>,
    minCellWidth: Dp,
    key: (T) -> Any,
    columns: Int? = null,
    cell: @Composable (T) -> Unit,
) {
    // A non-null columns overrides minCellWidth entirely.
    val cols = if (columns != null) GridCells.Fixed(columns) else GridCells.Adaptive(minCellWidth)
    LazyVerticalGrid(
        columns = cols,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Keys must be unique within items, since the lazy grid rejects duplicates. They let cell
        // state follow an item when the list reorders.
        itemsIndexed(items, key = { _, it -> key(it) }) { _, item -> cell(item) }
    }
}

/** Adaptive card grid for static screens nested inside other scrollables. */
@Composable
fun <T> StaticAdaptiveGrid(
    items: List<T>,
    minCellWidth: Dp,
    cell: @Composable (T) -> Unit,
) {
    // maxWidth here is measured inside the 16dp padding, which is what the column count divides.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(16.dp)) {
        val spacing = 16.dp
        // Same gap-aware count as PosterWrapGrid. For example, 700dp wide with 200dp cells gives
        // (700+16)/(200+16) = 3.31, so 3 columns. Because cells share the row by weight, each ends
        // up at least minCellWidth wide. The minimum of 1 keeps chunked valid.
        val columns = maxOf(
            1,
            ((maxWidth + spacing) / (minCellWidth + spacing)).toInt(),
        )
        Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
            for (row in items.chunked(columns)) {
                Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                    for (item in row) {
                        Box(Modifier.weight(1f)) { cell(item) }
                    }
                    // Pads a short last row with empty weighted slots, so its cells keep the same
                    // width as the full rows above.
                    repeat(columns - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/** True for the remote's OK key and the Enter keys. */
fun isOkKey(event: KeyEvent): Boolean =
    event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter

/** Swallows the OK auto-repeat after an OK long-press so the click doesn't
 *  also fire on release. */
fun Modifier.ignoreLongPressRepeat(): Modifier = composed {
    // Remembered per modified element, so the flag survives recomposition between the long-press
    // KeyDown and its KeyUp.
    var ignoreUp by remember { mutableStateOf(false) }
    onPreviewKeyEvent { e ->
        if (!isOkKey(e)) return@onPreviewKeyEvent false
        when (e.type) {
            // Android sets isLongPress only on the auto-repeat KeyDown that crosses the long-press
            // timeout. Returning that flag consumes that one event. Plain presses and earlier
            // repeats pass through and stay false.
            KeyEventType.KeyDown -> e.nativeKeyEvent.isLongPress
            KeyEventType.KeyUp -> false
            else -> false
        }.let { held ->
            if (e.type == KeyEventType.KeyDown && held) ignoreUp = true
            // The flag is cleared on the consumed KeyUp, so the next short press clicks normally.
            // Without this, a long-press would also fire the click on release.
            if (e.type == KeyEventType.KeyUp && ignoreUp) {
                ignoreUp = false
                true // consume the click that follows a long-press
            } else held
        }
    }
}

/** Remembers an [OkLongPress] that always runs the latest [action]. */
@Composable
fun rememberOkLongPress(action: () -> Unit): OkLongPress {
    val actionState = rememberUpdatedState(action)
    // Built once per composition slot. rememberUpdatedState lets it read the newest action without
    // being rebuilt, so callers may pass a fresh lambda on every recomposition.
    return remember { OkLongPress(actionState) }
}

/** Star toggle for favorites; not focusable, so D-pad focus stays on the cell. */
@Composable
fun FavoriteButton(selected: Boolean, onClick: () -> Unit) {
    val interaction = rememberDSInteraction()
    val shape = RoundedCornerShape(6.dp)
    Box(
        Modifier
            .size(26.dp)
            .clip(shape)
            .focusProperties { canFocus = false }
            .then(
                if (selected) Modifier.background(DSGradient.accent)
                else Modifier.background(Color.Black.copy(alpha = 0.4f)),
            )
            .drawWithContent {
                drawContent()
                // Drawn after the content, so the hover tint lies over the icon as well as the
                // background.
                if (interaction.isHovering) drawRect(
                    if (selected) Color.Black.copy(alpha = 0.08f)
                    else Color.White.copy(alpha = 0.12f),
                )
            }
            .dsClickable(interaction.source, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        DSIcon(
            if (selected) ZoltIcons.starFill else ZoltIcons.star,
            12f,
            if (selected) DSColor.accentForeground else DSColor.textSecondary,
        )
    }
}

/** Now/next lines with a progress bar; the rows keep their height when no
 *  EPG data is present. */
@Composable
fun EPGBadge(info: ChannelEPGInfo?) {
    val strings = LocalStrings.current
    val current = info?.current
    val next = info?.next
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        DSText(
            current?.title ?: strings.noProgram,
            style = DSFont.caption,
            color = if (current == null) DSColor.textTertiary else DSColor.textSecondary,
            maxLines = 1,
        )
        // Skips drawing but keeps the bar's layout, so cards with and without EPG data stay the
        // same height.
        Box(Modifier.drawWithContent { if (current != null) drawContent() })
        {
            DSGradientProgressBar(
                if (current != null) current.elapsedFraction(Clock.System.now()).toFloat() else 0f,
            )
        }
        // A single space rather than an empty string keeps the line at full text height when there
        // is no next program.
        DSText(
            next?.let { strings.nextProgram(it.title) } ?: " ",
            style = DSFont.caption2,
            color = DSColor.textQuaternary,
            maxLines = 1,
        )
    }
}

/** One channel as a card: logo, name, category, favorite star and EPG badge. */
@Composable
fun ChannelCell(
    channel: Channel,
    categoryName: String,
    isFavorite: Boolean,
    info: ChannelEPGInfo?,
    onAppear: () -> Unit,
    onToggleFavorite: () -> Unit,
    onClick: () -> Unit,
    onLongPress: () -> Unit = onToggleFavorite,
    title: String = channel.name,
    badge: String? = null,
) {
    // Keyed on the channel id: runs when the cell enters composition or the id changes, never on
    // plain recomposition. It uses the onAppear captured at that moment.
    LaunchedEffect(channel.id) { onAppear() }
    val interaction = rememberDSInteraction()
    val press = rememberOkLongPress(onLongPress)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.card))
            .background(DSColor.surfaceCard)
            .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(DSRadius.card))
            .then(press.modifier)
            .dsClickable(interaction.source, onClick = press.click(onClick))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            DSRemoteImage(
                url = channel.logoURL,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp))
                    .background(DSColor.surfaceInput).padding(6.dp),
                maxDecodeEdgePx = 120,
                contentScale = ContentScale.Fit,
                fallback = { Box(Modifier.fillMaxWidth().height(8.dp)) },
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    DSText(title, modifier = Modifier.weight(1f, fill = false), style = DSFont.bodySemibold, maxLines = 1)
                    badge?.let {
                        DSText(it, modifier = Modifier.background(DSColor.surfaceInput, RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp), style = DSFont.caption2, color = DSColor.textSecondary, maxLines = 1)
                    }
                }
                DSText(categoryName, style = DSFont.caption, color = DSColor.textTertiary, maxLines = 1)
            }
            // Tapping the star and long-pressing the card both call onToggleFavorite unless
            // onLongPress is given.
            FavoriteButton(isFavorite, onToggleFavorite)
        }
        EPGBadge(info)
    }
}

/** Poster card with a hover scale and focus frame, optional progress bar,
 *  overlays and long-press. [rank] > 1 adds a dark-red rank ribbon. */
@Composable
fun PosterCell(
    title: String,
    posterURL: String?,
    watched: Boolean?,
    onClick: () -> Unit,
    onHold: () -> Unit = {},
    rank: Int = 1,
    /** Watch progress 0..1, drawn as a bar on the poster. */
    progress: Double? = null,
    /** Icon badges pinned to the top-trailing corner. */
    overlay: (@Composable () -> Unit)? = null,
    /** OK long-press → [onLongPress]. */
    onLongPress: () -> Unit = onHold,
) {
    val interaction = rememberDSInteraction()
    val press = rememberOkLongPress(onLongPress)
    val scale by animateFloatAsState(if (interaction.isHovering) 1.06f else 1f, tween(180))
    // The card scales inside a fixed frame, so the border never shifts layout.
    Column(
        Modifier.then(press.modifier).tvCardClickable(interaction.source, press.click(onClick)),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
    ) {
        // The ring follows interaction.isHovering, the same flag that drives the scale.
        FocusFrame(interaction.isHovering) {
            // scale is the last modifier, so only the poster and overlays zoom. The clip,
            // background and border stay fixed, and the enlarged image is cropped to the card
            // shape.
            Box(
                Modifier
                    .clip(RoundedCornerShape(DSRadius.card))
                    .background(DSColor.surfaceCard)
                    .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(DSRadius.card))
                    .scale(scale),
            ) {
                DSRemoteImage(
                    url = posterURL,
                    modifier = Modifier.width(120.dp).aspectRatio(2f / 3f),
                    maxDecodeEdgePx = 240,
                    contentScale = ContentScale.Crop,
                    fallback = { Box(Modifier.fillMaxSize().background(DSColor.surfaceInput)) },
                )
                // The check is shown only for watched == true. Null counts as not watched, and the
                // check is hidden whenever a progress bar occupies the bottom edge.
                if (watched == true && progress == null) DSText("✓", Modifier.align(Alignment.BottomEnd).padding(6.dp), DSFont.caption)
                // Rank ribbon (dark-red corner).
                if (rank > 1) Box(Modifier.align(Alignment.TopStart).size(46.dp).clipToBounds()) {
                    // A 16dp strip rotated -45° inside a 46dp clipped box leaves only a diagonal
                    // band across the top-start corner. Only rank above 1 gets a ribbon, and the
                    // default of 1 shows none.
                    Box(Modifier.fillMaxWidth().height(16.dp).offset(y = (-3).dp)
                        .rotate(-45f).background(Color(0xFF7A151C)))
                    // Label on the ribbon's long axis (hypotenuse direction).
                    DSText("#$rank", Modifier.align(Alignment.TopCenter).offset(x = (-7).dp, y = 7.dp)
                        .rotate(-45f), DSFont.caption2, color = Color.White)
                }
                // Trailing icon overlays.
                overlay?.let {
                    Row(
                        Modifier.align(Alignment.TopEnd).padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) { it() }
                }
                // Progress bar along the card bottom.
                if (progress != null) {
                    DSGradientProgressBar(
                        progress = progress.toFloat(),
                        modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 6.dp, vertical = 6.dp),
                    )
                }
            }
        }
        // minLines = 2 keeps every card the same height whether the title needs one line or two.
        // The padding lines the text up with the card inside the frame gutter.
        DSText(title, Modifier.padding(horizontal = FOCUS_FRAME_GAP),
            style = DSFont.bodyMedium, maxLines = 2, minLines = 2)
    }
}

/** Catalogue poster ([PosterCellContent]): favourite star, version chip, progress bar, OK
 *  long-press → [onLongClickAction]. */
@Composable
fun PosterCell(
    title: String,
    posterUrl: String?,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    languageCount: Int,
    progressFraction: Double? = null,
    onLongClickAction: () -> Unit,
) {
    val interaction = rememberDSInteraction()
    val press = rememberOkLongPress(onLongClickAction)
    val zoom = animateFloatAsState(if (interaction.isHovering) 1.06f else 1f, tween(180))
    Column(
        Modifier.then(press.modifier).tvCardClickable(interaction.source, press.click(onClick)),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
    ) {
        FocusFrame(interaction.isHovering) {
            PosterCellContent(posterUrl.orEmpty(), languageCount, progressFraction, zoom, title, null, isFavorite, onToggleFavorite)
        }
        DSText(title, Modifier.padding(horizontal = FOCUS_FRAME_GAP),
            style = DSFont.bodyMedium, maxLines = 2, minLines = 2)
    }
}

/** Padding between the accent frame and the card edge. */
val FOCUS_FRAME_GAP = 5.dp

/** Hover-marks and focus-remembers the card and fires [onClick] without an
 *  indication; the [FocusFrame] is the visual focus cue. */
fun Modifier.tvCardClickable(source: MutableInteractionSource, onClick: () -> Unit): Modifier =
    hoverable(source).dsFocusMemory().clickable(
        interactionSource = source,
        indication = null,
        onClick = onClick,
    )

/** Accent ring drawn around [content] with a [FOCUS_FRAME_GAP] gutter; it is
 *  transparent when not focused, so the layout never shifts. */
@Composable
fun FocusFrame(isFocused: Boolean, content: @Composable () -> Unit) {
    // The border draws over the padded area without taking layout space, so the 2.5dp ring sits in
    // the 5dp gutter. A radius of card + gap keeps it concentric with the card's corners.
    Box(
        Modifier
            .border(
                2.5.dp,
                if (isFocused) DSColor.accentStart else Color.Transparent,
                RoundedCornerShape(DSRadius.card + FOCUS_FRAME_GAP),
            )
            .padding(FOCUS_FRAME_GAP),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** PosterCell with a watch-progress bar for the Continue Watching row. */
@Composable
fun ContinueWatchingCell(item: WatchProgress, onClick: () -> Unit, onLongPress: () -> Unit) =
    PosterCell(
        title = item.displayTitle,
        posterURL = item.posterURL,
        watched = null,
        onClick = onClick,
        progress = if (item.durationSeconds > 0.0)
            (item.positionSeconds / item.durationSeconds).coerceIn(0.0, 1.0) else 0.0,
        onLongPress = onLongPress,
    )

/** Empty-state block shared by the browse tabs. */
@Composable
fun EmptyState(title: String, icon: ImageVector, message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            DSIcon(icon, 32f, DSColor.textQuaternary)
            DSText(title, style = DSFont.bodySemibold)
            // The fixed 320x40dp box keeps the block the same size whatever the message length.
            DSText(message, Modifier.size(320.dp, 40.dp), style = DSFont.footnote, color = DSColor.textTertiary, textAlign = TextAlign.Center)
        }
    }
}

/** The poster card's visual content: a 2:3 clipped poster with an optional top-end action, a
 *  bottom-start version chip and a bottom watched-progress bar. */
@Composable
internal fun PosterCellContent(
    /** Poster URL. */
    imageURL: String,
    /** >1 → a bottom-left chip with `strings.versionCount(count)`. */
    versionCount: Int,
    /** Non-null → the bottom progress bar at this fraction. */
    watchedFraction: Double?,
    /** The zoom driving the poster scale. */
    zoom: State<Float>,
    /** Title passed to the image's fallback content. */
    title: String,
    /** When set, renders INSTEAD of the favorite button. */
    topTrailing: (@Composable () -> Unit)? = null,
    /** Favorite toggle state; null = no favorite button. */
    isFavorite: Boolean? = null,
    onToggleFavorite: () -> Unit = {},
) {
    // 0.6666667f is width/height 2:3, so a 180dp-wide cell is 270dp tall. Clipping before the
    // background keeps the backdrop's corners rounded too.
    Box(
        // Root: clip the poster + paint the surface card backdrop.
        Modifier
            .fillMaxWidth()
            .aspectRatio(0.6666667f)
            .clip(RoundedCornerShape(DSRadius.card))
            .background(DSColor.surfaceCard),
    ) {
        // The zoom is a SCALE (visuals only — the clip above stays put, so the poster zooms
        // INSIDE its clipped bounds).
        DSRemoteImage(
            url = imageURL,
            modifier = Modifier.fillMaxSize().scale(zoom.value),
        ) {
            // Fallback content for the image, built from the title.
            DSPosterPlaceholder(title)
        }
        // Custom action or favorite button at TopEnd(8).
        Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            // A custom action takes precedence. With both it and isFavorite null, the corner stays
            // empty.
            if (topTrailing != null) {
                topTrailing()
            } else if (isFavorite != null) {
                FavoriteButton(isFavorite, onToggleFavorite)
            }
        }
        // A count of 1 or less shows no chip. The first 8dp padding insets the chip from the
        // corner and comes before the background; the second padding is space inside the tinted
        // chip.
        if (versionCount > 1) {
            DSText(
                text = LocalStrings.current.versionCount(versionCount),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .background(
                        Color.Black.copy(alpha = 0.55f),
                        RoundedCornerShape(5.dp),
                    )
                    .padding(
                        horizontal = 7.dp,
                        vertical = 3.dp,
                    ),
                style = DSFont.caption2.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                color = Color.White,
            )
        }
        // Declared after the chip, so where both sit at the bottom the bar is drawn over it. Null
        // hides the bar; the Double is narrowed to Float.
        if (watchedFraction != null) {
            DSGradientProgressBar(
                progress = watchedFraction.toFloat(),
                modifier = Modifier.align(Alignment.BottomCenter),
                color = Color.Black.copy(alpha = 0.4f),
            )
        }
    }
}
