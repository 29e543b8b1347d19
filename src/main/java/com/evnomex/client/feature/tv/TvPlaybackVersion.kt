/*
 * Fetches the playback versions the server allows for one media item and shows them in a
 * remote-driven TV dialog where a confirm key or click picks one. loadTvPlaybackVersions builds a
 * DecisionRequest from the current client profile, with the signed-in profile's subtitle and audio
 * languages laid over it. The dialog shows one row per option, labelled by tvPlaybackVersionLabel,
 * then any extra action rows, and moves focus to the first row shortly after opening. Selections
 * run inside TvConfirmKeyReleaseGuard.withOpenConfirmGuard, and dismissal through the back
 * handler, the dialog or Back/Escape resets that guard first.
 */
package com.evnomex.client.feature.tv

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.model.DecisionRequest
import com.evnomex.client.core.model.PlaybackVersionOption
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.di.AppGraph
import com.evnomex.client.feature.playback.TvConfirmKeyReleaseGuard
import kotlinx.coroutines.delay

/** Loads the playback versions the server allows for this item and device profile; empty on error. */
suspend fun loadTvPlaybackVersions(
    graph: AppGraph,
    metadataItemId: Long,
    libraryViewId: Long,
    viewItemId: Long?,
    federatedId: String?,
): List<PlaybackVersionOption> {
    // Null when the session is not Authenticated, which makes both language preferences null
    // below.
    val profile = (graph.sessionManager.state.value as? SessionState.Authenticated)?.profile
    // The copy always replaces subtitleLang and audioLang, so a blank or missing preference clears
    // whatever the current client profile held rather than keeping it.
    val clientProfile = graph.currentClientProfile().copy(
        subtitleLang = profile?.prefSubtitleLang?.takeIf { it.isNotBlank() },
        audioLang = profile?.prefAudioLang?.takeIf { it.isNotBlank() },
    )
    val request = DecisionRequest(
        metadataItemId = metadataItemId,
        libraryViewId = libraryViewId,
        viewItemId = viewItemId,
        platform = graph.platformTypeStore.effective().wire,
        clientApp = "android",
        deviceId = graph.deviceInfo.deviceId,
        clientProfile = clientProfile,
    )
    // Network failure does not escape as an exception here; it arrives as Outcome.Err and is
    // handled below.
    val outcome = graph.playbackRepository.versions(request, federatedId)
    return when (outcome) {
        is Outcome.Ok -> outcome.value.options
        is Outcome.Err -> {
            // Only the log tells a failure apart from a server that allowed no versions, since
            // both return an empty list.
            Log.d("MaruPlaybackVersion", "versions unavailable item=${metadataItemId} view=${libraryViewId} error=${outcome.error}")
            emptyList()
        }
    }
}

/**
 * Builds the row title from the fields that are present, joined by two spaces; season and episode
 * appear only with includeSeason, the season falling back from name to "시즌 N" to a bare "시즌".
 */
fun tvPlaybackVersionLabel(option: PlaybackVersionOption, includeSeason: Boolean): String {
    val fields = buildList {
        if (includeSeason) add(option.seasonName?.takeIf { it.isNotBlank() } ?: option.seasonNumber?.let { "시즌 $it" } ?: "시즌")
        option.episodeNumber?.let { if (includeSeason) add("${it}화") }
        option.resolutionLabel?.takeIf { it.isNotBlank() }?.let(::add)
        // Bytes to binary gigabytes with two decimals in the default locale, e.g. 1610612736 gives
        // "1.50 GB"; zero or negative sizes are left out.
        option.fileSize?.takeIf { it > 0 }?.let { add("%.2f GB".format(it / 1024.0 / 1024.0 / 1024.0)) }
        option.videoCodec?.takeIf { it.isNotBlank() }?.let { add(it.uppercase()) }
        option.audioCodec?.takeIf { it.isNotBlank() }?.let { add(it.uppercase()) }
        if (option.dubbed) add("더빙")
    }
    // The partId fallback is reached only when no field was added, which needs includeSeason false
    // because the season field is otherwise always present.
    return fields.joinToString("  ").ifBlank { "버전 ${option.partId}" }
}

@Composable
fun TvPlaybackVersionDialog(
    options: List<PlaybackVersionOption>,
    includeSeason: Boolean,
    title: String = "재생 버전 선택",
    actions: List<Pair<String, () -> Unit>> = emptyList(),
    onSelect: (PlaybackVersionOption) -> Unit,
    onDismiss: () -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    // Keyed on onDismiss so a new callback gets a new wrapper; the guard is reset before the
    // caller closes the dialog.
    val safeDismiss = androidx.compose.runtime.remember(onDismiss) {
        { TvConfirmKeyReleaseGuard.reset(); onDismiss() }
    }
    // Back is routed to the same wrapper that the Dialog's own dismiss request uses.
    BackHandler(onBack = safeDismiss)
    // Reruns whenever the options list changes; the 60 ms delay gives the rows time to attach the
    // requester, and runCatching drops the failure when nothing carries it, as when both lists are
    // empty.
    LaunchedEffect(options) { delay(60); runCatching { firstFocus.requestFocus() } }
    Dialog(onDismissRequest = safeDismiss) {
        // The guard sees each key first; because of the short-circuit, Back/Escape handling only
        // runs for events the guard did not consume.
        Column(
            Modifier.width(620.dp).heightIn(max = 480.dp)
                .onPreviewKeyEvent { TvConfirmKeyReleaseGuard.consume(it.nativeKeyEvent) || tvPlaybackVersionKeyHandler(it) }
                .background(Color(0xFF07111D), RoundedCornerShape(16.dp)).padding(22.dp),
        ) {
            Text(title, color = tvText, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            Text("서버가 이 계정과 기기에 허용한 버전입니다.", color = tvMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(15.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // partId is the lazy key, so the server's options must have distinct partIds for
                // the list to work.
                itemsIndexed(options, { _, option -> option.partId }) { index, option ->
                    TvPlaybackVersionItem(options, onSelect, firstFocus, includeSeason, index, option)
                }
                // Action keys include the index and a prefix, so two actions with the same label
                // still get distinct keys that cannot clash with option keys.
                itemsIndexed(actions, { index, action -> "action:$index:${action.first}" }) { index, action ->
                    TvPlaybackVersionAction(actions, options, firstFocus, index, action)
                }
            }
        }
    }
}

@Composable
private fun TvPlaybackVersionItem(
    options: List<PlaybackVersionOption>,
    onSelect: (PlaybackVersionOption) -> Unit,
    firstFocus: FocusRequester,
    includeSeason: Boolean,
    index: Int,
    option: PlaybackVersionOption,
) {
    var focused by remember { mutableStateOf(false) }
    // Only the first option carries the dialog's initial-focus requester.
    val focusModifier = if (index == 0) Modifier.focusRequester(firstFocus) else Modifier
    Column(focusModifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }
        .focusable()
        .onPreviewKeyEvent {
            // With emitOnKeyUp false only the first key-down counts, so holding the key does not
            // select again; returning true marks the press handled.
            if (tvPrimarySelectionEvent(it, emitOnKeyUp = false) == TvPrimarySelectionPhase.Start) {
                TvConfirmKeyReleaseGuard.withOpenConfirmGuard { onSelect(option) }
                true
            } else false
        }
        .background(if (focused) tvSurface else Color.Transparent, RoundedCornerShape(12.dp))
        .clickable { TvConfirmKeyReleaseGuard.withOpenConfirmGuard { onSelect(option) } }
        .padding(horizontal = 15.dp, vertical = 13.dp),
    ) {
        Text(tvPlaybackVersionLabel(option, includeSeason), fontSize = 15.sp, fontWeight = FontWeight.Bold,
            color = if (focused) tvGold else tvText, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Second line: delivery mode, audio track and file name, e.g. "/media/a.mkv" shows
        // "a.mkv", while a path ending in '/' shows the whole path.
        val preference = listOf(if (option.directPlay) "최고 화질" else "트랜스코딩", if (option.dubbed) "더빙" else "원본 음성",
            option.filePath.substringAfterLast('/').ifBlank { option.filePath }).joinToString(" • ")
        Text(preference, color = tvFaint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 3.dp))
    }
}

@Composable
private fun TvPlaybackVersionAction(
    actions: List<Pair<String, () -> Unit>>,
    options: List<PlaybackVersionOption>,
    firstFocus: FocusRequester,
    index: Int,
    action: Pair<String, () -> Unit>,
) {
    var focused by remember { mutableStateOf(false) }
    // Row position across both lists, e.g. with 3 options the first action is row 3.
    val actionIndex = options.size + index
    // The first action takes the initial focus only when there are no versions
    val focusModifier = if (actionIndex == 0) Modifier.focusRequester(firstFocus) else Modifier
    // A label exactly "취소" stays muted even when focused; other actions turn gold on focus.
    Text(
        action.first,
        modifier = focusModifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }
            .focusable().onPreviewKeyEvent {
                if (tvPrimarySelectionEvent(it, emitOnKeyUp = false) == TvPrimarySelectionPhase.Start) {
                    TvConfirmKeyReleaseGuard.withOpenConfirmGuard(action.second); true
                } else false
            }
            .background(if (focused) tvSurface else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable { TvConfirmKeyReleaseGuard.withOpenConfirmGuard(action.second) }
            .padding(horizontal = 15.dp, vertical = 13.dp),
        color = if (action.first == "취소") tvMuted else if (focused) tvGold else tvText,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** Phases of a confirm-key selection: the press and, when asked for, its release. */
enum class TvPrimarySelectionPhase { Start, Release }

/**
 * Start for the first key-down of a confirm key (DPAD_CENTER, ENTER, NUMPAD_ENTER); Release for its
 * key-up only when [emitOnKeyUp] is set. Repeats and other keys give null.
 */
internal fun tvPrimarySelectionEvent(
    event: androidx.compose.ui.input.key.KeyEvent,
    emitOnKeyUp: Boolean,
): TvPrimarySelectionPhase? {
    val native = event.nativeKeyEvent
    val isConfirm = native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
        native.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
        native.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
    if (!isConfirm) return null
    return when {
        // repeatCount 0 keeps auto-repeat from a held key from firing Start again.
        native.action == android.view.KeyEvent.ACTION_DOWN && native.repeatCount == 0 -> TvPrimarySelectionPhase.Start
        // Key-up is reported only when the caller asks for it, otherwise it yields null like any
        // other unmatched event.
        native.action == android.view.KeyEvent.ACTION_UP && emitOnKeyUp -> TvPrimarySelectionPhase.Release
        else -> null
    }
}

/**
 * True only for a key-down of Back or Escape, which also resets the guard; inside also, it is the
 * Boolean result rather than the event.
 */
private val tvPlaybackVersionKeyHandler: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = {
    androidx.compose.ui.input.key.KeyEventType.KeyDown == it.type &&
        (it.key == androidx.compose.ui.input.key.Key.Back || it.key == androidx.compose.ui.input.key.Key.Escape).also {
            if (it) TvConfirmKeyReleaseGuard.reset()
        }
}
