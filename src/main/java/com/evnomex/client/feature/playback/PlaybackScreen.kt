/*
 * The full video playback UI in Compose. PlaybackScreen ties a PlaybackViewModel to the session
 * parameters through PlaybackViewModelHolder, and PlaybackSession connects that view model to one
 * NativePlayerAdapter and one PlayerView. Data flows from vm.state (Preparing, Error, or Ready
 * with a PlaybackSpec) into adapter.prepare. It comes back as playback-state, position and track
 * flows that drive the overlays. Adapter positions are relative to the prepared stream; adding
 * spec.positionOffsetMs gives the absolute title position used for markers, seeking and the
 * timeline. TV remote keys arrive through TvRemoteKeyRouter into one handler that checks the
 * overlay flags in priority order, while floating MEDIUM and MINI windows use pointer gestures.
 */
package com.evnomex.client.feature.playback

import android.app.Activity
import android.view.KeyEvent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.PlayerView
import com.evnomex.client.BuildConfig
import com.evnomex.client.R
import com.evnomex.client.core.model.PlaybackSpec
import com.evnomex.client.core.playback.MarkerController
import com.evnomex.client.core.playback.MarkerSkipMode
import com.evnomex.client.core.playback.SubtitleAppearance
import com.evnomex.client.core.playback.VideoPipBridge
import com.evnomex.client.core.playback.VideoPresentation
import com.evnomex.client.core.playback.VideoQueueItem
import com.evnomex.client.core.playback.applySubtitleStyle
import com.evnomex.client.core.player.PlayerState
import com.evnomex.client.core.player.native_.NativePlayerAdapter
import com.evnomex.client.di.AppGraph
import com.evnomex.client.shared.ui.LocalAppGraph
import com.evnomex.client.shared.ui.appErrorText
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 비디오 재생 화면. 세션(파트·항목·시작 위치 …)이 바뀌면 이전 ViewModel을 먼저 정리한 뒤
 * 새 ViewModel을 만든다 — 이전 ViewModel의 onCleared가 공용 WebSocket 링크를 닫기 때문에
 * 새 세션이 링크를 연 다음에 정리되면 새 링크가 닫힌다.
 */
@Composable
fun PlaybackScreen(
    partId: Long,
    title: String,
    itemId: Long,
    startMs: Long,
    federatedId: String?,
    libraryViewId: Long?,
    viewItemId: Long?,
    manualPartSelection: Boolean,
    selectedAudioLang: String?,
    startPaused: Boolean,
    restoreOrientation: Int,
    queue: List<VideoQueueItem>,
    onQueueEpisode: ((VideoQueueItem) -> Unit)?,
    presentation: VideoPresentation,
    tvRemoteControls: Boolean,
    onClose: () -> Unit,
    onNext: (() -> Unit)?,
    onPrevious: (() -> Unit)?,
    onNextPart: (() -> Unit)?,
    onPreviousPart: (() -> Unit)?,
) {
    val graph = LocalAppGraph.current
    val context = LocalContext.current
    // Remembered once for the whole screen, so it outlives each session it holds.
    val holder = remember { PlaybackViewModelHolder() }
    // A change in any of these keys builds a new view model. startPaused, queue, presentation and
    // the callbacks are not keys, so changing them keeps the current session.
    val vm = remember(
        partId, title, itemId, startMs, federatedId, libraryViewId, viewItemId,
        manualPartSelection, selectedAudioLang,
    ) {
        // replace clears the previous store before build runs, so the old view model's onCleared
        // has finished when the new constructor starts.
        holder.replace {
            PlaybackViewModel(
                graph, partId, title, itemId, startMs, federatedId, libraryViewId, viewItemId,
                manualPartSelection, selectedAudioLang,
            )
        }
    }
    // Leaving the screen clears the last session and restores the orientation that the caller
    // passed in.
    DisposableEffect(holder) {
        onDispose {
            holder.clear()
            (context as? Activity)?.requestedOrientation = restoreOrientation
        }
    }
    // key(vm) discards every value remembered inside PlaybackSession, including the adapter,
    // whenever a new view model arrives. Each session therefore gets a fresh player.
    key(vm) {
        PlaybackSession(
            graph = graph,
            vm = vm,
            title = title,
            itemId = itemId,
            startPaused = startPaused,
            queue = queue,
            onQueueEpisode = onQueueEpisode,
            presentation = presentation,
            tvRemoteControls = tvRemoteControls,
            onClose = onClose,
            onNext = onNext,
            onPrevious = onPrevious,
            onNextPart = onNextPart,
            onPreviousPart = onPreviousPart,
        )
    }
}

/** Keeps one session-scoped [PlaybackViewModel] in its own store; replacing clears the old one first. */
private class PlaybackViewModelHolder {
    /**
     * Null while no session is held; clear on an empty holder does nothing.
     */
    private var store: ViewModelStore? = null

    /**
     * The factory ignores modelClass and always calls build. The provider creates the model once,
     * in a store that was empty until now.
     */
    fun replace(build: () -> PlaybackViewModel): PlaybackViewModel {
        clear()
        val next = ViewModelStore()
        store = next
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = build() as T
        }
        return ViewModelProvider(next, factory)[PlaybackViewModel::class.java]
    }

    /**
     * ViewModelStore.clear calls onCleared on the model it holds. Dropping the reference
     * afterwards makes a repeated clear harmless.
     */
    fun clear() {
        store?.clear()
        store = null
    }
}

/**
 * Everything remembered here lives exactly as long as the vm passed in, because the caller wraps
 * this call in key(vm).
 */
@Composable
private fun PlaybackSession(
    graph: AppGraph,
    vm: PlaybackViewModel,
    title: String,
    itemId: Long,
    startPaused: Boolean,
    queue: List<VideoQueueItem>,
    onQueueEpisode: ((VideoQueueItem) -> Unit)?,
    presentation: VideoPresentation,
    tvRemoteControls: Boolean,
    onClose: () -> Unit,
    onNext: (() -> Unit)?,
    onPrevious: (() -> Unit)?,
    onNextPart: (() -> Unit)?,
    onPreviousPart: (() -> Unit)?,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val prefs = graph.playbackPreferenceStore
    val state by vm.state.collectAsStateWithLifecycle()

    // Seek steps, buffers and audio policy are read once, when the adapter is created. Later
    // preference changes apply only to the next session.
    val adapter = remember {
        NativePlayerAdapter(
            context,
            seekBackMs = prefs.seekBackSeconds() * 1_000L,
            seekForwardMs = prefs.seekForwardSeconds() * 1_000L,
            startupBufferMs = prefs.videoStartupBufferMs(),
            aheadBuffer = prefs.videoAheadBuffer(),
            audioPolicy = graph.tvAudioPreferenceStore.current(),
            matroskaIndexOverride = BuildConfig.MKV_EXTRACTOR_OVERRIDE,
        )
    }
    // Set by the AndroidView factory and read by the style collector and the dispose effect.
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }
    // The id returned by TvPlaybackDisplayModeCoordinator.attach, handed to PlaybackDisposeEffect.
    // It stays at its last value when attach returns null.
    val displayModeRestoreId = remember { mutableStateOf<Int?>(null) }
    // An empty string means no runtime error. The Ready branch shows an overlay whenever
    // PlayerErrorCollector leaves it non-empty.
    val runtimeError = remember { mutableStateOf("") }
    // The last spec given to the adapter. It survives while state goes back to Preparing, so
    // offset and duration stay known during a reseek.
    val currentSpec = remember { mutableStateOf<PlaybackSpec?>(null) }
    // Survives re-prepares within the session and is applied again after each one.
    val playbackSpeed = remember { mutableStateOf(prefs.defaultPlaybackSpeed()) }
    // Cumulative subtitle shift in ms, changed only by the ±500 settings entries.
    val subtitleOffsetMs = remember { mutableStateOf(0L) }

    // 재생 중 이미지 메모리 캐시를 비워 영상 버퍼에 메모리를 양보한다.
    LaunchedEffect(Unit) { clearImageMemoryCache(context) }

    // 새 spec마다 어댑터를 다시 준비한다. reseek은 같은 어댑터를 유지한다.
    val readySpec = (state as? PrepareState.Ready)?.spec
    // Order per spec: record it and clear any runtime error, switch the display mode, prepare,
    // attach the adapter to the vm, confirm the pending seek, then play and set the speed.
    LaunchedEffect(readySpec) {
        val spec = readySpec ?: return@LaunchedEffect
        currentSpec.value = spec
        runtimeError.value = ""
        (context as? Activity)?.let { activity ->
            TvPlaybackDisplayModeCoordinator.attach(activity, spec)?.let { displayModeRestoreId.value = it }
        }
        adapter.prepare(spec)
        vm.attachPlayer(adapter)
        // Called only after prepare has been given the new spec, so the vm treats the seek it was
        // waiting for as applied.
        vm.confirmPendingSeekApplied()
        // startPaused applies to every prepare in the session, reseeks included.
        if (!startPaused) adapter.play()
        adapter.setPlaybackSpeed(playbackSpeed.value)
    }
    // Keyed on vm and adapter, which are replaced together through key(vm).
    DisposableEffect(vm, adapter) {
        PlaybackDisposeEffect(vm, adapter, playerViewRef, displayModeRestoreId, context)
    }
    // Reaching ON_STOP pauses the player and then asks the vm to flush progress. Returning to the
    // foreground does not resume playback here.
    DisposableEffect(lifecycleOwner, adapter) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                adapter.pause()
                vm.flushProgress()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Adapter events are collected here for errors and again below for view styling. Both
    // collectors run while the adapter is composed.
    LaunchedEffect(adapter) { adapter.events.collect(PlayerErrorCollector(adapter, vm, runtimeError)) }
    // PiP actions reach only this session's adapter, and only while it is composed.
    LaunchedEffect(adapter) { VideoPipBridge.actions.collect(PipActionCollector(adapter)) }

    val playbackState by adapter.playbackState.collectAsStateWithLifecycle()
    // Mirrors the playing state into VideoPipBridge, which MainActivity reads to decide on PiP
    // entry and its toggle icon.
    LaunchedEffect(playbackState) { VideoPipBridge.setPlaying(playbackState == PlayerState.PLAYING) }

    // 어댑터는 상태 변화 때만 위치를 갱신하므로 화면이 주기적으로 당겨 온다.
    LaunchedEffect(adapter) {
        // The loop ends only when the effect is cancelled, which happens when the adapter leaves
        // composition.
        while (true) {
            adapter.refreshPosition()
            delay(500L)
        }
    }
    val position by adapter.position.collectAsStateWithLifecycle()
    val spec = currentSpec.value
    val offsetMs = spec?.positionOffsetMs ?: 0L
    // For example, a transcode started at 600000 ms with the adapter at 15000 ms gives 615000.
    val absolutePositionMs = offsetMs + position.positionMs
    // The server-known duration wins. Otherwise the adapter's duration plus the offset is used,
    // and the result is null while the adapter reports 0 or less.
    val durationMs = spec?.knownDurationMs
        ?: position.durationMs.takeIf { it > 0L }?.let { it + offsetMs }

    // Takes an absolute position. Specs that seek by restart re-prepare through vm.reseek. Others
    // seek inside the prepared stream after subtracting the offset, clamped at 0, and tell the vm
    // the absolute target.
    fun seekToAbsolute(targetMs: Long) {
        val s = currentSpec.value ?: return
        if (s.seekByRestart) {
            vm.reseek(targetMs)
        } else {
            adapter.seekTo((targetMs - s.positionOffsetMs).coerceAtLeast(0L))
            vm.seekWithinPreparedWindow(targetMs)
        }
    }

    val seekFeedback = remember { mutableStateOf<SeekFeedback?>(null) }
    // The step comes from preferences. Restart specs hand the absolute position and duration to
    // the vm. Others clamp the target inside the adapter's stream: at 5 s with a 10 s back step
    // the target is 0, and past the end it stops at the adapter's duration.
    fun seekBy(forward: Boolean) {
        val s = currentSpec.value ?: return
        val stepSeconds = if (forward) prefs.seekForwardSeconds() else prefs.seekBackSeconds()
        val deltaMs = stepSeconds * 1_000L * (if (forward) 1 else -1)
        if (s.seekByRestart) {
            vm.reseekRelative(absolutePositionMs, deltaMs, durationMs)
        } else {
            val target = (position.positionMs + deltaMs).coerceAtLeast(0L)
                .let { t -> position.durationMs.takeIf { it > 0L }?.let { t.coerceAtMost(it) } ?: t }
            adapter.seekTo(target)
            vm.seekWithinPreparedWindow(target + s.positionOffsetMs)
        }
        // The generation grows on every press, so the hide timer restarts even when the label text
        // is the same.
        seekFeedback.value = SeekFeedback(
            forward = forward,
            label = if (forward) "+${stepSeconds}초" else "-${stepSeconds}초",
            generation = (seekFeedback.value?.generation ?: 0) + 1,
        )
    }
    // Keyed on generation, so a new press cancels the pending 800 ms hide and starts another.
    LaunchedEffect(seekFeedback.value?.generation) {
        if (seekFeedback.value == null) return@LaunchedEffect
        delay(800L)
        seekFeedback.value = null
    }

    fun togglePlay() {
        if (playbackState == PlayerState.PLAYING) adapter.pause() else adapter.play()
    }

    // 마커(인트로/크레딧)와 자동 재생.
    val markers = queue.firstOrNull { it.itemId == itemId }?.markers.orEmpty()
    // A new controller whenever the current item's marker list changes. The list is empty when the
    // item is not in the queue.
    val markerController = remember(markers) { MarkerController(markers) }
    val skip by markerController.skip.collectAsStateWithLifecycle()
    // The jumpToMs of the last automatic skip. A marker is skipped automatically at most once,
    // even though position updates keep arriving while it is visible.
    val autoSkippedAt = remember { mutableStateOf<Long?>(null) }
    // Set by Back or by the queue during a countdown. It stays true for the rest of the session
    // and blocks every later autoplay.
    val autoplayCancelled = remember { mutableStateOf(false) }
    // Seconds left before autoplay, or null when no countdown is running.
    val countdown = remember { mutableStateOf<Int?>(null) }
    // Fed absolute positions, so marker times on the title's timeline also match transcoded
    // streams that start at an offset.
    LaunchedEffect(position, spec) {
        markerController.onPosition(absolutePositionMs)
        // Prefetch is checked only when a duration is known.
        durationMs?.let { vm.maybePrefetchNextEpisode(absolutePositionMs, it) }
    }
    // The credits type matches ignoring case; any other visible marker uses the intro mode.
    val isCredits = skip.visible && skip.type.equals("credits", ignoreCase = true)
    val markerMode = if (isCredits) prefs.creditsMode() else prefs.introMode()
    // Runs only when the active mode is AUTO. The jump goes through seekToAbsolute, so it works
    // with both seek styles.
    LaunchedEffect(skip) {
        if (!skip.visible || markerMode != MarkerSkipMode.AUTO) return@LaunchedEffect
        // 크레딧 자동 모드에서 다음 항목이 있으면 카운트다운이 맡는다.
        if (isCredits && onNext != null) return@LaunchedEffect
        if (autoSkippedAt.value == skip.jumpToMs) return@LaunchedEffect
        autoSkippedAt.value = skip.jumpToMs
        seekToAbsolute(skip.jumpToMs)
    }
    // Due when a next item exists, the viewer has not cancelled, and either playback has ended or
    // credits are showing in AUTO mode.
    val autoplayDue = onNext != null && !autoplayCancelled.value &&
        (playbackState == PlayerState.ENDED || (isCredits && markerMode == MarkerSkipMode.AUTO))
    // When it turns false, the running loop is cancelled and the countdown cleared. With 5 seconds
    // it shows 5, 4, 3, 2, 1 one second apart, then calls onNext.
    LaunchedEffect(autoplayDue) {
        if (!autoplayDue) {
            countdown.value = null
            return@LaunchedEffect
        }
        // A setting of 0 or less skips the loop, and onNext is called at once.
        for (seconds in prefs.autoplayCountdownSeconds() downTo 1) {
            countdown.value = seconds
            delay(1_000L)
        }
        countdown.value = null
        onNext?.invoke()
    }
    // At credits with a next item, skipping means moving on instead of seeking to the end of the
    // credits.
    fun skipMarker() {
        if (isCredits && onNext != null) onNext() else seekToAbsolute(skip.jumpToMs)
    }

    // 화면 크기·떠 있는 창(MEDIUM/MINI) 크기.
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val viewportWidthDp = configuration.screenWidthDp
    val viewportHeightDp = configuration.screenHeightDp
    // The floating width is a fraction of the screen width: 960 dp gives 480 for MEDIUM and 320
    // for MINI. FULL gives 0, which means not floating.
    val floatWidthDp = when (presentation) {
        VideoPresentation.FULL -> 0
        VideoPresentation.MEDIUM -> viewportWidthDp / 2
        VideoPresentation.MINI -> viewportWidthDp / 3
    }
    val floating = floatWidthDp > 0
    val subtitleAppearance = prefs.subtitleAppearance.collectAsStateWithLifecycle()
    // The largest full-screen dimension, kept while floating so subtitles in the small window
    // scale against it.
    val subtitleReferenceDp = remember { mutableStateOf(maxOf(viewportWidthDp, viewportHeightDp)) }
    // Starts visible. In TV mode the timer below hides it; otherwise PlayerView's visibility
    // listener sets it.
    val controllerVisible = remember { mutableStateOf(true) }
    val floatControls = remember { mutableStateOf(false) }
    // Null until the viewer drags the window; until then the default corner offset is used.
    val floatOffset = remember { mutableStateOf<Offset?>(null) }
    val stageSize = remember { mutableStateOf(IntSize.Zero) }

    // Reading the state here recomposes this function once the factory publishes the view.
    val playerView = playerViewRef.value
    // Restarts collection when the view or the window sizes change, so the collector always holds
    // current values.
    LaunchedEffect(playerView, viewportWidthDp, viewportHeightDp, floatWidthDp) {
        val view = playerView ?: return@LaunchedEffect
        adapter.events.collect(
            PlayerViewStyleCollector(
                view, playerViewRef, viewportWidthDp, viewportHeightDp, floatWidthDp, tvRemoteControls,
                subtitleAppearance, subtitleReferenceDp, controllerVisible,
            ),
        )
    }

    // TV 리모컨 상태.
    val focus = remember { mutableStateOf(TvPlayerFocus.PLAY_PAUSE) }
    val showSettings = remember { mutableStateOf(false) }
    val showQueue = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    val infoScroll = rememberScrollState()
    // Any change of visibility, play state, focus or seek feedback restarts the 5 s timer, so each
    // key press keeps the controls up. The timer runs only while playing in TV mode.
    LaunchedEffect(controllerVisible.value, playbackState, focus.value, seekFeedback.value) {
        if (!tvRemoteControls || !controllerVisible.value || playbackState != PlayerState.PLAYING) return@LaunchedEffect
        delay(5_000L)
        controllerVisible.value = false
    }
    // Episode navigation takes precedence over part navigation when both exist.
    val previousAction = onPrevious ?: onPreviousPart
    val nextAction = onNext ?: onNextPart

    // TIMELINE shares the play/pause action on confirm.
    fun activate(target: TvPlayerFocus) {
        when (target) {
            TvPlayerFocus.PREVIOUS -> previousAction?.invoke()
            TvPlayerFocus.PLAY_PAUSE, TvPlayerFocus.TIMELINE -> togglePlay()
            TvPlayerFocus.NEXT -> nextAction?.invoke()
            TvPlayerFocus.SETTINGS -> showSettings.value = true
        }
    }

    // Returns true when the key is consumed. False lets MainActivity fall through to normal
    // dispatch.
    val handleKey: (KeyEvent) -> Boolean = handler@{ event ->
        val code = event.keyCode
        // 뒤로 키는 떼는 순간 처리하고 누름·뗌을 모두 삼킨다 — 닫힌 뒤 남은 뗌이 아래 화면을 되돌리지 않게.
        if (code == KeyEvent.KEYCODE_BACK) {
            // Key-downs and cancelled key-ups are swallowed too, so only a completed press acts.
            if (event.action != KeyEvent.ACTION_UP || event.isCanceled) return@handler true
            // Back closes the topmost layer first: info, then settings, then queue, then cancels a
            // countdown, then hides the controls, and only then closes the screen.
            when {
                showInfo.value -> showInfo.value = false
                showSettings.value -> showSettings.value = false
                showQueue.value -> showQueue.value = false
                countdown.value != null -> autoplayCancelled.value = true
                // Hiding the controls counts only while Ready. While preparing or on error, Back
                // closes the screen.
                controllerVisible.value && state is PrepareState.Ready -> controllerVisible.value = false
                else -> onClose()
            }
            return@handler true
        }
        // Everything below acts on key-down only; other key-ups are not consumed.
        if (event.action != KeyEvent.ACTION_DOWN) return@handler false
        val confirm = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER ||
            code == KeyEvent.KEYCODE_NUMPAD_ENTER
        // While info is open, every key-down goes to its scroll handler, which receives the event
        // wrapped as a Compose KeyEvent.
        if (showInfo.value) {
            return@handler VideoInfoKeyHandler(scope, infoScroll)(androidx.compose.ui.input.key.KeyEvent(event))
        }
        // 패널(설정·목록)은 Compose 포커스가 다룬다.
        if (showSettings.value || showQueue.value) return@handler false
        // On error, only confirm is handled, as a retry; other keys pass on.
        if (state is PrepareState.Error) {
            if (confirm) vm.prepare()
            return@handler confirm
        }
        // Media keys work whether or not the controls are visible, and handling them does not show
        // the controls.
        when (code) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> togglePlay()
            KeyEvent.KEYCODE_MEDIA_PLAY -> adapter.play()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> adapter.pause()
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> seekBy(true)
            KeyEvent.KEYCODE_MEDIA_REWIND -> seekBy(false)
            KeyEvent.KEYCODE_MEDIA_NEXT -> nextAction?.invoke()
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> previousAction?.invoke()
            // The Info key opens the panel regardless of what is shown.
            KeyEvent.KEYCODE_INFO -> showInfo.value = true
            // With the controls hidden or the timeline focused, left and right seek. Otherwise
            // they move focus along the button row. The controls are shown either way.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val forward = code == KeyEvent.KEYCODE_DPAD_RIGHT
                if (!controllerVisible.value || focus.value == TvPlayerFocus.TIMELINE) {
                    seekBy(forward)
                } else {
                    val buttons = listOf(
                        TvPlayerFocus.PREVIOUS, TvPlayerFocus.PLAY_PAUSE, TvPlayerFocus.NEXT, TvPlayerFocus.SETTINGS,
                    )
                    // For example, PREVIOUS with left gives index -1, which is clamped to 0, so
                    // focus stays on PREVIOUS. Right on SETTINGS likewise stays put.
                    val index = buttons.indexOf(focus.value) + if (forward) 1 else -1
                    focus.value = buttons[index.coerceIn(0, buttons.lastIndex)]
                }
                controllerVisible.value = true
            }
            // The first Up shows the controls; a second Up while they are shown focuses the
            // timeline.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (controllerVisible.value) focus.value = TvPlayerFocus.TIMELINE
                controllerVisible.value = true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down opens the queue only when the button row is focused and shown and the queue
                // has more than one entry. Otherwise Down moves focus from the timeline back to
                // play/pause and shows the controls.
                if (controllerVisible.value && focus.value != TvPlayerFocus.TIMELINE && queue.size > 1) {
                    showQueue.value = true
                } else {
                    if (focus.value == TvPlayerFocus.TIMELINE) focus.value = TvPlayerFocus.PLAY_PAUSE
                    controllerVisible.value = true
                }
            }
            else -> if (confirm) {
                // Confirm priority: go to the next item during a countdown, skip a marker while
                // the controls are hidden, reveal hidden controls, and otherwise activate the
                // focused button.
                when {
                    countdown.value != null -> onNext?.invoke()
                    skip.visible && !controllerVisible.value -> skipMarker()
                    !controllerVisible.value -> controllerVisible.value = true
                    else -> activate(focus.value)
                }
            } else {
                // Unhandled keys return false so normal dispatch can take them.
                return@handler false
            }
        }
        // Every handled key-down, media keys included, is consumed.
        true
    }
    // The router keeps one lambda that always reads the newest handler, so the registration is not
    // redone on each recomposition.
    val latestHandleKey by rememberUpdatedState(handleKey)
    if (tvRemoteControls) {
        // Identity token for this registration; TvRemoteUninstallEffect receives the same token on
        // dispose.
        val remoteOwner = remember { Any() }
        DisposableEffect(remoteOwner) {
            TvRemoteKeyRouter.install(remoteOwner) { latestHandleKey(it) }
            TvRemoteUninstallEffect(remoteOwner)
        }
    }

    // Transparent while floating, so whatever is behind the window stays visible; black in full
    // screen. The measured size feeds the default floating position.
    Box(
        Modifier
            .fillMaxSize()
            .background(if (floating) Color.Transparent else Color.Black)
            .onSizeChanged { stageSize.value = it },
    ) {
        // The window is 16:9. For example, 320 dp at density 2 is 640 px wide and 360 px high.
        val floatWidthPx = with(density) { floatWidthDp.dp.toPx() }
        val floatHeightPx = floatWidthPx * 9f / 16f
        val marginPx = with(density) { 16.dp.toPx() }
        // The default position is the bottom-right corner inset by 16 dp, and is never negative on
        // a small stage.
        val defaultFloatOffset = Offset(
            (stageSize.value.width - floatWidthPx - marginPx).coerceAtLeast(0f),
            (stageSize.value.height - floatHeightPx - marginPx).coerceAtLeast(0f),
        )
        val playerModifier = if (floating) {
            // Packed into Longs that serve as pointerInput keys, so gesture handling restarts only
            // when the default position or the window size actually changes.
            val packedOffset = packFloats(defaultFloatOffset.x, defaultFloatOffset.y)
            val packedSize = packFloats(floatWidthPx, floatHeightPx)
            Modifier
                .offset {
                    // Read inside the offset lambda, so a drag moves the window at layout time
                    // without recomposing.
                    val o = floatOffset.value ?: defaultFloatOffset
                    IntOffset(o.x.toInt(), o.y.toInt())
                }
                .size(floatWidthDp.dp, (floatWidthDp * 9 / 16).dp)
                .pointerInput(packedOffset, packedSize) {
                    // coroutineScope keeps the gesture jobs inside this pointerInput block, so
                    // they are cancelled when its keys change.
                    coroutineScope {
                        launchFloatGestures(
                            this@pointerInput,
                            onCycleUp = graph.videoSessionController::cycleUp,
                            floatControls = floatControls,
                            defaultFloatOffset = packedOffset,
                            floatPx = packedSize,
                            floatOffset = floatOffset,
                            stageSize = stageSize,
                        )
                    }
                }
        } else {
            // Full screen fills the stage, and its pointer handler is given minimize.
            Modifier
                .fillMaxSize()
                .pointerInput(Unit, PipGestureHandler(graph.videoSessionController::minimize))
        }
        Box(playerModifier) {
            // The factory runs once per view: it attaches the adapter's player and publishes the
            // view in playerViewRef. The update callback reapplies controller and subtitle
            // settings on recomposition.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        player = adapter.exoPlayerOrCreate()
                        removeControllerDimming()
                        playerViewRef.value = this
                    }
                },
                update = { view ->
                    applyCurrentStyle(
                        view, viewportWidthDp, viewportHeightDp, floatWidthDp, tvRemoteControls,
                        subtitleAppearance, subtitleReferenceDp, controllerVisible,
                    )
                },
                modifier = Modifier.fillMaxSize(),
            )
            // The overlay buttons appear only in a floating window, once the gesture handling has
            // set floatControls.
            if (floating && floatControls.value) {
                Row(
                    Modifier
                        .align(Alignment.Center)
                        .background(Color(0x99000000), RoundedCornerShape(8.dp)),
                ) {
                    TextButton(onClick = ::togglePlay) {
                        Text(if (playbackState == PlayerState.PLAYING) "일시정지" else "재생", color = Color.White)
                    }
                    TextButton(onClick = graph.videoSessionController::expand) { Text("전체 화면", color = Color.White) }
                    TextButton(onClick = onClose) { Text("닫기", color = Color.White) }
                }
            }
        }

        // Status overlays, seek feedback, marker buttons and TV panels are drawn only in full
        // screen.
        if (!floating) {
            // Preparing shows a message. Error offers a retry through vm.prepare. Ready adds an
            // overlay only for a runtime player error.
            when (val s = state) {
                PrepareState.Preparing -> CenterMessage(stringResource(R.string.playback_preparing))
                is PrepareState.Error -> ErrorOverlay(appErrorText(s.error), onRetry = vm::prepare, onClose = onClose)
                is PrepareState.Ready -> if (runtimeError.value.isNotEmpty()) {
                    // Retry clears the runtime error before preparing again, so the overlay does
                    // not stay up during the new attempt.
                    ErrorOverlay(
                        runtimeError.value,
                        onRetry = {
                            runtimeError.value = ""
                            vm.prepare()
                        },
                        onClose = onClose,
                    )
                }
            }
            seekFeedback.value?.let { feedback ->
                Text(
                    feedback.label,
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(if (feedback.forward) Alignment.CenterEnd else Alignment.CenterStart)
                        .padding(48.dp)
                        .background(Color(0x99000000), RoundedCornerShape(12.dp))
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }
            // One button covers both cases: during a countdown it shows the seconds left and goes
            // next, otherwise it skips the marker.
            if (skip.visible || countdown.value != null) {
                val label = countdown.value?.let { "${it}초 후 다음 에피소드" }
                    ?: if (isCredits) "크레딧 건너뛰기" else "인트로 건너뛰기"
                TextButton(
                    onClick = { if (countdown.value != null) onNext?.invoke() else skipMarker() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(bottom = 140.dp, end = 48.dp)
                        .background(Color(0xCC000000), RoundedCornerShape(8.dp)),
                ) { Text(label, color = Color.White) }
            }
            // The controls show the absolute position and duration, so a transcoded stream's
            // timeline still covers the whole title.
            if (tvRemoteControls && controllerVisible.value) {
                TvControls(
                    title = title,
                    positionMs = absolutePositionMs,
                    durationMs = durationMs,
                    playing = playbackState == PlayerState.PLAYING,
                    focus = focus.value,
                    hasPrevious = previousAction != null,
                    hasNext = nextAction != null,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
            // These flows are collected only while the panel is open, and the entries are rebuilt
            // on every recomposition.
            if (showSettings.value) {
                val tracks by adapter.tracks.collectAsStateWithLifecycle()
                val heights by vm.availableVideoHeights.collectAsStateWithLifecycle()
                val selectedHeight by vm.selectedVideoHeight.collectAsStateWithLifecycle()
                val entries = buildList {
                    tracks.audio.forEach { track ->
                        add(
                            TvTrackPanelEntry(
                                key = "audio:${track.playerTrackId}",
                                label = "오디오",
                                value = track.label,
                                selected = track.selected,
                                preferred = spec?.preferredAudioLang != null && track.lang == spec.preferredAudioLang,
                                onClick = { adapter.selectAudioTrack(track.playerTrackId) },
                            ),
                        )
                    }
                    // The off entry is selected exactly when no subtitle track is.
                    add(
                        TvTrackPanelEntry(
                            key = "subtitle:off",
                            label = "자막",
                            value = "끄기",
                            selected = tracks.subtitle.none { it.selected },
                            onClick = { adapter.selectSubtitleTrack(null) },
                        ),
                    )
                    tracks.subtitle.forEach { track ->
                        add(
                            TvTrackPanelEntry(
                                key = "subtitle:${track.playerTrackId}",
                                label = "자막",
                                value = track.label,
                                selected = track.selected,
                                preferred = spec?.preferredSubtitleLang != null && track.lang == spec.preferredSubtitleLang,
                                onClick = { adapter.selectSubtitleTrack(track.playerTrackId) },
                            ),
                        )
                    }
                    // Quality entries pass the absolute position, so the vm can continue from the
                    // same point at the new height.
                    heights.forEach { height ->
                        add(
                            TvTrackPanelEntry(
                                key = "quality:$height",
                                label = "화질",
                                value = "${height}p",
                                selected = selectedHeight == height,
                                onClick = { vm.selectVideoHeight(height, absolutePositionMs) },
                            ),
                        )
                    }
                    // Selection compares exact float values, so a default speed outside this list
                    // leaves no speed entry marked selected.
                    listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed ->
                        add(
                            TvTrackPanelEntry(
                                key = "speed:$speed",
                                label = "재생 속도",
                                value = "${speed}x",
                                selected = playbackSpeed.value == speed,
                                onClick = {
                                    playbackSpeed.value = speed
                                    adapter.setPlaybackSpeed(speed)
                                },
                            ),
                        )
                    }
                    // Two entries, -500 and +500. Each press shifts the cumulative offset, so
                    // three +500 presses give 1500 ms. They are disabled while no subtitle track
                    // is selected.
                    listOf(-500L, 500L).forEach { step ->
                        add(
                            TvTrackPanelEntry(
                                key = "subtitle-offset:$step",
                                label = "자막 싱크",
                                value = "${if (step > 0) "+" else ""}${step}ms (현재 ${subtitleOffsetMs.value}ms)",
                                enabled = tracks.subtitle.any { it.selected },
                                onClick = {
                                    subtitleOffsetMs.value += step
                                    adapter.setSubtitleOffsetMs(subtitleOffsetMs.value)
                                },
                            ),
                        )
                    }
                    // Closes settings before opening info. The Back handler checks info first, so
                    // one Back then returns to playback.
                    add(
                        TvTrackPanelEntry(
                            key = "info",
                            label = "재생 정보",
                            onClick = {
                                showSettings.value = false
                                showInfo.value = true
                            },
                        ),
                    )
                }
                TrackPanel(entries, Modifier.align(Alignment.CenterEnd))
            }
            if (showQueue.value) {
                QueuePanel(queue, itemId, onQueueEpisode, showQueue, Modifier.align(Alignment.BottomCenter))
            }
            if (showInfo.value) {
                VideoInfoPanel(spec, infoScroll, Modifier.align(Alignment.CenterEnd))
            }
        }
    }
}

/** Packs two floats the way PlaybackFloatDrag unpacks them: x/width high, y/height low. */
private fun packFloats(high: Float, low: Float): Long =
    (high.toRawBits().toLong() shl 32) or (low.toRawBits().toLong() and 0xFFFFFFFFL)

/**
 * 현재 자막 외형과 컨트롤러 설정을 [view]에 적용한다. 떠 있는 창([floatWidthDp] > 0)은 전체 화면
 * 기준 너비([subtitleReferenceDp])에 비례해 자막을 줄인다.
 */
internal fun applyCurrentStyle(
    view: PlayerView,
    viewportWidthDp: Int,
    viewportHeightDp: Int,
    floatWidthDp: Int,
    tvRemoteControls: Boolean,
    subtitleAppearance: State<SubtitleAppearance>,
    subtitleReferenceDp: MutableState<Int>,
    controllerVisible: MutableState<Boolean>,
) {
    // TV 리모컨 모드는 Compose 컨트롤을 쓰므로 PlayerView 자체 컨트롤러를 끈다.
    view.useController = !tvRemoteControls
    // The listener is set only when PlayerView's own controller is in use. In TV mode the key
    // handler and timer drive controllerVisible.
    if (!tvRemoteControls) {
        view.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                controllerVisible.value = visibility == android.view.View.VISIBLE
            },
        )
    }
    // The reference updates only in full screen, so a floating window keeps the last full-screen
    // size as its scale base.
    if (floatWidthDp <= 0) subtitleReferenceDp.value = maxOf(viewportWidthDp, viewportHeightDp)
    val appearance = subtitleAppearance.value
    view.applySubtitleStyle(
        style = appearance.style,
        textSizeSp = appearance.textSizeSp,
        foregroundColor = appearance.foregroundColor,
        fontWeight = appearance.fontWeight,
        backgroundTransparency = appearance.backgroundTransparency,
        bottomPosition = appearance.bottomPosition,
        viewportWidthDp = viewportWidthDp,
        viewportHeightDp = viewportHeightDp,
        playerWidthDp = floatWidthDp.takeIf { it > 0 },
        referenceWidthDp = subtitleReferenceDp.value,
    )
}

@Composable
private fun CenterMessage(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White, fontSize = 20.sp)
    }
}

@Composable
private fun ErrorOverlay(message: String, onRetry: () -> Unit, onClose: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0xB3000000)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = Color.White, fontSize = 20.sp)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = onRetry) { Text("다시 시도", color = Color.White) }
                TextButton(onClick = onClose) { Text("닫기", color = Color.White) }
            }
        }
    }
}

/**
 * Stateless: position, focus and availability all come from PlaybackSession's key handling.
 */
@Composable
private fun TvControls(
    title: String,
    positionMs: Long,
    durationMs: Long?,
    playing: Boolean,
    focus: TvPlayerFocus,
    hasPrevious: Boolean,
    hasNext: Boolean,
    modifier: Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(Color(0x99000000))
            .padding(horizontal = 48.dp, vertical = 24.dp),
    ) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // For example, 30 minutes into a 2-hour title gives 0.25. An unknown or zero duration
        // draws an empty bar.
        val fraction = durationMs?.takeIf { it > 0L }?.let { (positionMs.toFloat() / it).coerceIn(0f, 1f) } ?: 0f
        Box(
            Modifier
                .fillMaxWidth()
                .height(if (focus == TvPlayerFocus.TIMELINE) 8.dp else 4.dp)
                .background(Color(0x55FFFFFF)),
        ) {
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .background(if (focus == TvPlayerFocus.TIMELINE) Color(0xFF2A8CFF) else Color.White),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text("${formatTime(positionMs)} / ${durationMs?.let(::formatTime) ?: "--:--"}", color = Color.White)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Disabled labels are dimmed, but focus can still land on them; activating one with no
            // action does nothing.
            ControlLabel("이전", focus == TvPlayerFocus.PREVIOUS, hasPrevious)
            ControlLabel(if (playing) "일시정지" else "재생", focus == TvPlayerFocus.PLAY_PAUSE, true)
            ControlLabel("다음", focus == TvPlayerFocus.NEXT, hasNext)
            ControlLabel("설정", focus == TvPlayerFocus.SETTINGS, true)
        }
    }
}

@Composable
private fun ControlLabel(text: String, focused: Boolean, enabled: Boolean) {
    Text(
        text,
        color = if (enabled) Color.White else Color(0x66FFFFFF),
        modifier = Modifier
            .background(if (focused) Color(0xFF2A8CFF) else Color(0x33FFFFFF), RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * Drops milliseconds: 3725000 ms gives "1:02:05", and 65000 ms gives "01:05".
 */
private fun formatTime(ms: Long): String {
    val total = ms / 1_000L
    val h = total / 3_600L
    val m = total % 3_600L / 60L
    val s = total % 60L
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * Focus starts on the first selected entry, or on the top entry when none is selected.
 */
@Composable
private fun TrackPanel(entries: List<TvTrackPanelEntry>, modifier: Modifier) {
    val listState: LazyListState = rememberLazyListState()
    // Remembered once per opening of the panel. A click moves it, and the focus requester moves
    // with it to that row.
    val selectedIndex = remember { mutableStateOf(entries.indexOfFirst { it.selected }.coerceAtLeast(0)) }
    val selectedFocus = remember { FocusRequester() }
    // Scrolls the selected row into view before requesting focus. runCatching covers a row that is
    // not yet attached.
    LaunchedEffect(Unit) {
        TvTrackSelectionScroller(listState, selectedIndex).scroll()
        runCatching { selectedFocus.requestFocus() }
    }
    LazyColumn(
        state = listState,
        modifier = modifier
            .width(360.dp)
            .fillMaxHeight()
            .background(Color(0xE6121A24))
            .padding(16.dp),
    ) {
        // LazyColumn keys must be unique; the audio, subtitle, quality, speed and offset prefixes
        // keep the groups apart.
        items(entries.size, key = { entries[it].key }) { index ->
            val entry = entries[index]
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (index == selectedIndex.value) Modifier.focusRequester(selectedFocus) else Modifier)
                    .background(if (entry.selected) Color(0x552A8CFF) else Color.Transparent, RoundedCornerShape(8.dp))
                    .clickable(enabled = entry.enabled) {
                        // The index is updated before the action runs, so focus follows the
                        // clicked row.
                        selectedIndex.value = index
                        entry.onClick()
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text(entry.label, color = Color(0xFF9EADBD), modifier = Modifier.width(96.dp))
                Text(
                    (entry.value ?: "") + if (entry.preferred) " ★" else "",
                    color = if (entry.enabled) Color.White else Color(0x66FFFFFF),
                )
            }
        }
    }
}

/**
 * Lists the queue with the current episode highlighted and focused, and starts scrolled to it.
 */
@Composable
private fun QueuePanel(
    queue: List<VideoQueueItem>,
    currentItemId: Long,
    onQueueEpisode: ((VideoQueueItem) -> Unit)?,
    showQueue: MutableState<Boolean>,
    modifier: Modifier,
) {
    // An untyped view of the same list, passed to ItemKeyAt and ItemContentTypeAt.
    val items: List<Any?> = queue
    val currentFocus = remember { FocusRequester() }
    // runCatching covers the current row not being composed, for example when the current item is
    // not in the queue.
    LaunchedEffect(Unit) { runCatching { currentFocus.requestFocus() } }
    LazyColumn(
        state = rememberLazyListState(queue.indexOfFirst { it.itemId == currentItemId }.coerceAtLeast(0)),
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(Color(0xE6121A24))
            .padding(16.dp),
    ) {
        // Keys are item ids, so the queue must not contain the same item twice.
        // ItemsNullContentType gives every row one shared content type.
        items(
            count = queue.size,
            key = ItemKeyAt({ (it as VideoQueueItem).itemId }, items),
            contentType = ItemContentTypeAt(ItemsNullContentType, items),
        ) { index ->
            val episode = queue[index]
            // For example, episode 3 titled Pilot reads "3화 Pilot"; a missing number leaves just
            // the title.
            val label = listOfNotNull(
                episode.episodeNumber?.let { "${it}화" },
                episode.title,
            ).joinToString(" ")
            // Touch goes through the pointer detector, while clickable lets D-pad confirm reach
            // the same tap action with Offset.Zero.
            Text(
                label,
                color = if (episode.itemId == currentItemId) Color(0xFF55D8FF) else Color.White,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (episode.itemId == currentItemId) Modifier.focusRequester(currentFocus) else Modifier)
                    .pointerInput(episode) { detectQueueEpisodeTap(onQueueEpisode, episode, showQueue) }
                    .clickable { queueEpisodeTapAction(onQueueEpisode, episode, showQueue)(Offset.Zero) }
                    .padding(vertical = 10.dp),
            )
        }
    }
}

@Composable
private fun VideoInfoPanel(spec: PlaybackSpec?, scrollState: ScrollState, modifier: Modifier) {
    // Null when no spec has been prepared yet or the decision carried no playback info.
    val info = spec?.playbackInfo
    Column(
        modifier
            .width(480.dp)
            .fillMaxHeight()
            .background(Color(0xE6121A24))
            .verticalScroll(scrollState)
            .padding(24.dp),
    ) {
        Text("재생 정보", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // Without playback info, the panel shows a single placeholder line.
        val lines = if (info == null) {
            listOf("정보 없음")
        } else {
            // The method falls back from playbackMethod to playbackMode to the decision mode, and
            // finally to a dash. Absent detail fields produce no line.
            listOfNotNull(
                "재생 방식: ${info.playbackMethod ?: info.playbackMode ?: spec.decisionMode ?: "-"}",
                "트랜스코딩: ${if (info.isTranscoding) "예" else "아니요"}" +
                    (info.transcodeReason?.let { " ($it)" } ?: ""),
                info.sourceVideo?.let { "원본 영상: $it" },
                info.outputVideo?.let { "출력 영상: $it" },
                info.sourceAudio?.let { "원본 오디오: $it" },
                info.outputAudio?.let { "출력 오디오: $it" },
                info.subtitle?.let { "자막: $it" },
            )
        }
        lines.forEach { Text(it, color = Color.White, modifier = Modifier.padding(vertical = 4.dp)) }
    }
}
