/*
 * Shared building blocks for the TV screens: a palette of colours, a dimmed full-screen backdrop,
 * focus-aware cards for D-pad remotes, poster tiles, a clock, loading and message placeholders,
 * and small helpers for error text, conditional modifiers and mouse-wheel row scrolling. Data
 * flows one way from callers into these composables; the only internal state is per-card focus and
 * remote-key state plus the clock's formatted time. TvFocusableCard is the base: PosterCard builds
 * on it, and CinemaPosterTile and TvMediaCard in turn wrap PosterCard, while TvLibraryMenuItem
 * uses it directly. Image URLs for search results go through AppGraph.imageUrl before reaching the
 * card.
 */
package com.evnomex.client.feature.tv

import android.view.KeyEvent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnomex.client.core.network.AppError
import com.evnomex.client.di.AppGraph
import com.evnomex.client.feature.playback.TvConfirmKeyReleaseGuard
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import com.evnomex.client.core.model.FederatedLibrary
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal val TvBackground = Color(0xFF050A10)
internal val TvSurface = Color(0xE6121A24)
internal val TvSurfaceSoft = Color(0xCC111923)
internal val TvBlue = Color(0xFF2A8CFF)
internal val TvCyan = Color(0xFF55D8FF)
internal val TvOrange = Color(0xFFFF8A22)
internal val TvText = Color(0xFFF7FAFF)
internal val TvMuted = Color(0xFF9EADBD)

// Lower-case names used across feature/tv.
@get:JvmName("tvBackgroundAlias")
internal val tvBackground = TvBackground
@get:JvmName("tvSurfaceAlias")
internal val tvSurface = TvSurface
@get:JvmName("tvBlueAlias")
internal val tvBlue = TvBlue
@get:JvmName("tvCyanAlias")
internal val tvCyan = TvCyan
@get:JvmName("tvOrangeAlias")
internal val tvOrange = TvOrange
@get:JvmName("tvTextAlias")
internal val tvText = TvText
@get:JvmName("tvMutedAlias")
internal val tvMuted = TvMuted
/**
 * Extra names without a JvmName annotation, pointing at the same palette values or tinted copies
 * of them.
 */
internal val tvSecondary = TvMuted
internal val tvCard = TvSurfaceSoft
internal val tvPanelBorder = Color.White.copy(alpha = 0.12f)
internal val tvGold = Color(0xFFF7D774)
internal val tvFaint = TvMuted.copy(alpha = 0.6f)

/**
 * Full-screen backdrop taking a plain URL; the caller recomposes it whenever the URL changes.
 */
@Composable
internal fun CinematicBackground(
    imageUrl: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(TvBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        CinematicBackgroundLayers(imageUrl)
        content()
    }
}

/**
 * Overload taking a State so the URL is read inside CinematicBackgroundStateLayers; only that
 * child's scope re-runs when the URL changes, not the caller's.
 */
@Composable
internal fun CinematicBackground(
    imageUrl: androidx.compose.runtime.State<String?>,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(TvBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // Layers come before content so the content is drawn on top of the image and gradients.
        CinematicBackgroundStateLayers(imageUrl)
        content()
    }
}

@Composable
private fun BoxScope.CinematicBackgroundStateLayers(
    imageUrl: androidx.compose.runtime.State<String?>,
) {
    CinematicBackgroundLayers(imageUrl.value)
}

/**
 * Draws the optional image and then one overlay box whose gradients depend on whether an image
 * exists; a null URL leaves only the plain background plus the blue glow.
 */
@Composable
private fun BoxScope.CinematicBackgroundLayers(
    imageUrl: String?,
) {
    val context = LocalContext.current
    if (imageUrl != null) {
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(imageUrl)
                // The background is drawn dimmed, so a bounded decode size is enough.
                .size(1280, 720)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.50f,
        )
    }
    // drawWithCache builds the brushes once and reuses them until the size or the captured state
    // changes, instead of allocating them on every draw.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawWithCache {
                // Left-to-right fade from solid background to transparent, so text on the left
                // stays readable over the image.
                val overlay = Brush.horizontalGradient(
                    colors = listOf(TvBackground, TvBackground.copy(alpha = 0.86f), Color.Transparent),
                )
                // Top-to-bottom gradient that ends nearly opaque, blending the image into the
                // background at the bottom edge.
                val vertical = Brush.verticalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.08f),
                        Color.Transparent,
                        TvBackground.copy(alpha = 0.96f),
                    ),
                )
                // Radial glow centred on the draw area with a radius of 980 pixels, not dp, so its
                // apparent size varies with screen density.
                val glow = Brush.radialGradient(
                    colors = listOf(TvBlue.copy(alpha = 0.12f), Color.Transparent),
                    radius = 980f,
                )
                // The two darkening gradients are only needed over an image; the glow is drawn in
                // both cases.
                onDrawBehind {
                    if (imageUrl != null) {
                        drawRect(overlay)
                        drawRect(vertical)
                    }
                    drawRect(glow)
                }
            },
    )
}

/**
 * Focusable card for remote and touch input; the content lambda receives the current focus flag so
 * children can restyle themselves. With onLongClick set, confirm keys are handled by hand to tell
 * a short press from a held one; without it, clickable provides both focus and click.
 */
@Composable
internal fun TvFocusableCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    corner: Dp = 10.dp,
    focusColor: Color = TvBlue,
    drawContainer: Boolean = true,
    stableFocusBounds: Boolean = false,
    onFocused: (Boolean) -> Unit = {},
    containerColor: Color? = null,
    content: @Composable BoxScope.(Boolean) -> Unit,
) {
    // remotePressed records that a confirm key went down while this card had focus;
    // remoteLongPressHandled records that the held key already fired onLongClick, so the release
    // must not also click.
    var focused by remember { mutableStateOf(false) }
    var remotePressed by remember { mutableStateOf(false) }
    var remoteLongPressHandled by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        if (focused) 1.035f else 1f,
        label = "tv-card-scale",
    )
    val shape = RoundedCornerShape(corner)
    Box(
        modifier = modifier
            .then(
                if (stableFocusBounds) {
                    Modifier
                } else {
                    Modifier.graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                    }
                }
            )
            .then(
                if (drawContainer) {
                    Modifier
                        .clip(shape)
                        .background(containerColor ?: if (focused) TvSurface else TvSurfaceSoft)
                        .border(
                            BorderStroke(if (focused) 2.dp else 1.dp, if (focused) focusColor else Color.White.copy(alpha = 0.12f)),
                            shape,
                        )
                } else {
                    Modifier
                },
            )
            .onFocusChanged {
                if (focused != it.isFocused) {
                    focused = it.isFocused
                    // Losing focus mid-press clears the key state, so a release arriving after
                    // focus moves cannot click this card.
                    if (!focused) {
                        remotePressed = false
                        remoteLongPressHandled = false
                    }
                    onFocused(focused)
                }
            }
            .then(
                if (onLongClick != null) {
                    Modifier
                        .onPreviewKeyEvent { event ->
                            val key = event.nativeKeyEvent
                            val isConfirm = key.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                                key.keyCode == KeyEvent.KEYCODE_ENTER ||
                                key.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                            // Non-confirm keys are returned unconsumed so D-pad navigation still
                            // works.
                            if (!isConfirm) return@onPreviewKeyEvent false
                            when (key.action) {
                                KeyEvent.ACTION_DOWN -> when {
                                    // The first DOWN of a press (repeat count 0) only arms a
                                    // possible click; nothing fires until release or auto-repeat.
                                    key.repeatCount == 0 -> {
                                        remotePressed = true
                                        remoteLongPressHandled = false
                                    }
                                    // An auto-repeated DOWN means the key is being held; the first
                                    // such repeat fires onLongClick once and later repeats fall
                                    // through and are ignored.
                                    !remoteLongPressHandled -> {
                                        remotePressed = true
                                        remoteLongPressHandled = true
                                        // Armed before onLongClick runs, so the guard is already
                                        // set when the long-press action starts.
                                        TvConfirmKeyReleaseGuard.arm()
                                        onLongClick()
                                    }
                                }
                                KeyEvent.ACTION_UP -> {
                                    // A click needs a DOWN seen by this card and no long press, so
                                    // a release whose press began on another card (for example
                                    // right after focus moved here) does nothing.
                                    val shouldClick = remotePressed && !remoteLongPressHandled
                                    remotePressed = false
                                    remoteLongPressHandled = false
                                    if (shouldClick) onClick()
                                }
                            }
                            // Every confirm event is consumed, including ignored repeats, so no
                            // parent or clickable handler also reacts to it.
                            true
                        }
                        .pointerInput(onClick, onLongClick) {
                            detectTapGestures(
                                onTap = { onClick() },
                                onLongPress = { onLongClick() },
                            )
                        }
                        .focusable()
                } else {
                    // Without a long-press action, clickable supplies focusability, Enter/centre
                    // handling and taps together.
                    Modifier.clickable(onClick = onClick)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (stableFocusBounds) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                content(focused)
            }
        } else {
            content(focused)
        }
    }
}

/**
 * Poster image with centred title and optional subtitle; the card draws no container of its own
 * and instead puts the focus border on the image, keeping focus bounds fixed while the content
 * scales.
 */
@Composable
internal fun PosterCard(
    title: String,
    subtitle: String?,
    imageUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onFocused: (Boolean) -> Unit = {},
    badge: String? = null,
    imageAspectRatio: Float? = null,
) {
    TvFocusableCard(
        onClick = onClick,
        modifier = modifier,
        drawContainer = false,
        stableFocusBounds = true,
        onFocused = onFocused,
    ) { focused ->
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A given aspect ratio fixes the image height; otherwise the image fills the remaining height.
            val posterShape = RoundedCornerShape(8.dp)
            val posterBase = if (imageAspectRatio != null) {
                Modifier.fillMaxWidth().aspectRatio(imageAspectRatio)
            } else {
                // weight(1f) needs this Column to have a bounded height from the caller's
                // modifier; the image then takes whatever height the texts leave.
                Modifier.weight(1f).fillMaxWidth()
            }
            Box(
                modifier = posterBase
                    .clip(posterShape)
                    .background(Color(0xFF182330))
                    .border(
                        BorderStroke(if (focused) 2.dp else 1.dp, if (focused) TvBlue else Color.White.copy(alpha = 0.1f)),
                        posterShape,
                    ),
            ) {
                if (imageUrl != null) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Outer padding offsets the badge from the corner; the padding after background is
                // inner spacing inside the dark pill.
                if (badge != null) {
                    Text(
                        text = badge,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .background(
                                color = Color.Black.copy(alpha = 0.7f),
                                shape = RoundedCornerShape(5.dp),
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Text(
                text = title,
                color = TvText,
                fontWeight = FontWeight.SemiBold,
                fontSize = if (focused) 13.sp else 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                textAlign = TextAlign.Center,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = TvText.copy(alpha = 0.86f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 3.dp),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/** Wall-clock, updated at the start of every minute. */
@Composable
internal fun TvClock(
    modifier: Modifier = Modifier,
    withBackground: Boolean = true,
) {
    // Pattern puts the AM/PM marker first, then the 12-hour hour without padding and two-digit
    // minutes, in the Korean locale.
    val formatter = remember { DateTimeFormatter.ofPattern("a h:mm", Locale.KOREAN) }
    var now by remember { mutableStateOf(LocalTime.now().format(formatter)) }
    // Keyed on Unit, so a single loop runs for the lifetime of this composable and is cancelled
    // when it leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            val t = LocalTime.now()
            // Sleeps only until the next minute boundary: at 10:15:42.300 the delay is 60000 -
            // 42000 - 300 = 17700 ms, waking at 10:16:00 so the label never lags by up to a
            // minute.
            delay(60_000L - (t.second * 1_000L) - (t.nano / 1_000_000L))
            now = LocalTime.now().format(formatter)
        }
    }
    Text(
        text = now,
        color = TvText,
        modifier = modifier
            .then(
                if (withBackground) {
                    Modifier
                        .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(7.dp))
                        .padding(horizontal = 9.dp, vertical = 5.dp)
                } else {
                    Modifier
                },
            ),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Centred spinner with a caption below; the default caption is used when callers pass none.
 */
@Composable
internal fun TvLoading(label: String = "불러오는 중…") {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = TvBlue)
            Text(label, color = TvMuted, modifier = Modifier.padding(top = 14.dp))
        }
    }
}

@Composable
internal fun TvMessage(message: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(message, color = TvMuted, fontSize = 18.sp)
    }
}

/**
 * Returns null when the router has no image resolver for this federated id, so the poster shows
 * only its placeholder background.
 */
internal fun AppGraph.imageUrl(federatedId: String?, raw: String?): String? =
    libraryRouter.imageResolver(federatedId)?.resolve(raw)

/**
 * Maps an error to display text: a default message for null or an Unknown without detail, the
 * server text for ServerMessage.
 */
internal fun errorText(error: Any?): String = when (error) {
    null -> "알 수 없는 오류"
    is AppError.Unknown -> error.detail ?: "알 수 없는 오류"
    is AppError.ServerMessage -> error.text
    else -> error.toString().substringAfterLast('(').trimEnd(')')
}

/**
 * The block is only evaluated when condition is true, so it may safely dereference values that the
 * condition checks for null.
 */
internal fun Modifier.thenIf(condition: Boolean, block: () -> Modifier): Modifier =
    if (condition) then(block()) else this

/** Lets a mouse wheel scroll a horizontal row; the event is left to the parent once the row cannot move further. */
internal fun Modifier.tvRowWheelScroll(state: LazyListState): Modifier = pointerInput(state) {
    // coroutineScope provides a scope for launching scrolls, since scrollBy suspends and cannot
    // run inside the restricted pointer scope without stalling event reading.
    coroutineScope {
        val scope = this
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type != PointerEventType.Scroll) continue
                // Vertical and horizontal wheel deltas are summed across all changes, so either
                // wheel axis moves the row.
                val delta = event.changes.fold(0f) { sum, change -> sum + change.scrollDelta.y + change.scrollDelta.x }
                // Events that would push past either end are skipped without consuming, letting an
                // enclosing vertical list scroll instead.
                if (delta == 0f || (delta > 0f && !state.canScrollForward) || (delta < 0f && !state.canScrollBackward)) continue
                // Each wheel unit moves 80 dp; one notch with delta 1.0 on a density-2 screen
                // scrolls 160 pixels.
                val pixels = delta * 80.dp.toPx()
                scope.launch { state.scrollBy(pixels) }
                // Consumed only when this row actually scrolls, so parents ignore those events.
                event.changes.forEach { it.consume() }
            }
        }
    }
}

@Composable
internal fun TvSectionTitle(text: String) {
    Text(text, color = TvText, fontWeight = FontWeight.Bold, fontSize = 15.sp)
}

/** A PosterCard of a fixed width with a progress bar under it when progress (0..1) is given. */
@Composable
internal fun CinemaPosterTile(
    title: String,
    subtitle: String?,
    imageUrl: String?,
    progress: Double? = null,
    imageAspectRatio: Float,
    width: Dp,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit = {},
    onClick: () -> Unit,
) {
    Column(Modifier.width(width)) {
        PosterCard(
            title = title,
            subtitle = subtitle,
            imageUrl = imageUrl,
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            onFocused = { if (it) onFocused() },
            imageAspectRatio = imageAspectRatio,
        )
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress.toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(3.dp),
                color = TvOrange,
                trackColor = Color.White.copy(alpha = 0.18f),
            )
        }
    }
}

/** Search result poster; thumbUrl is resolved against the hit's server. */
@Composable
internal fun TvMediaCard(
    title: String,
    subtitle: String,
    badge: String,
    thumbUrl: String?,
    graph: AppGraph,
    federatedId: String? = null,
    onFocusGained: () -> Unit = {},
    onClick: () -> Unit,
) {
    PosterCard(
        title = title,
        subtitle = subtitle,
        imageUrl = graph.imageUrl(federatedId, thumbUrl),
        onClick = onClick,
        onFocused = { if (it) onFocusGained() },
        badge = badge,
        imageAspectRatio = 2f / 3f,
    )
}

/** One full-width row of the all-libraries list; Up/Down go to the given neighbours. */
@Composable
internal fun TvLibraryMenuItem(
    library: FederatedLibrary,
    selected: Boolean,
    onSelect: () -> Unit,
    focusRequester: FocusRequester? = null,
    nextFocusRequester: FocusRequester? = null,
    previousFocusRequester: FocusRequester? = null,
) {
    TvFocusableCard(
        onClick = onSelect,
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .thenIf(focusRequester != null) { Modifier.focusRequester(focusRequester!!) }
            .focusProperties {
                if (nextFocusRequester != null) down = nextFocusRequester
                if (previousFocusRequester != null) up = previousFocusRequester
            },
        focusColor = if (selected) TvOrange else TvBlue,
    ) { focused ->
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                library.name,
                color = if (focused || selected) TvText else TvMuted,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The source server name is shown only for remote libraries that have a non-blank
            // name.
            if (library.remote && library.sourceServerName.isNotBlank()) {
                Text(library.sourceServerName, color = TvMuted, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
