/*
 * Drives one playback screen. It gets a PlaybackSpec either from a prefetched queue entry or from
 * the prepare use case, and publishes Preparing, Ready or Error through state. Each Ready then
 * starts several follow-ups: it records the available heights, starts the websocket reporter,
 * starts a progress session bound to the attached PlayerAdapter, and may start cloud-direct
 * polling that can switch the running stream. Seeks and height changes re-run prepare, using
 * pendingStartMs as the start position. prepareGeneration goes up on every prepare, so coroutines
 * that suspended can tell they were superseded. HLS sessions that get replaced are closed later in
 * appScope.
 */
package com.evnomex.client.feature.playback

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evnomex.client.core.auth.SessionState
import com.evnomex.client.core.model.CloudDirectUrlResponse
import com.evnomex.client.core.model.PlaybackSpec
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.playback.CloudDirectSession
import com.evnomex.client.core.playback.PlaybackSessionManager
import com.evnomex.client.core.playback.PlaybackWatchTimeTracker
import com.evnomex.client.core.player.PlayerAdapter
import com.evnomex.client.core.player.native_.RangeProbe
import com.evnomex.client.di.AppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

// prepare 호출 + 플레이어 어댑터 attach + 진행률 세션 + debounced re-seek 흐름을 묶은 ViewModel.
//
// 책임:
//   - 생성 직후 prepare() 호출 → state flow emit
//   - Ready 상태에서 어댑터가 attach되면 PlaybackSessionManager를
//     생성해 진행률 저장 루프 시작 (capability가 꺼져 있으면 스킵)
//   - reseek 계열은 debounce 후 prepare() 재호출 — 같은 어댑터 유지
class PlaybackViewModel(
    private val graph: AppGraph,
    private val partId: Long,
    private val title: String?,
    private val metadataItemId: Long?,
    private val startMsOverride: Long,
    private val federatedId: String?,
    private val libraryViewId: Long?,
    private val viewItemId: Long?,
    private val manualPartSelection: Boolean = false,
    private val selectedAudioLang: String? = null,
) : ViewModel() {

    /**
     * Starts as Preparing because init runs prepare() before anyone can collect the flow.
     */
    private val _state = MutableStateFlow<PrepareState>(PrepareState.Preparing)
    val state: StateFlow<PrepareState> = _state

    private val watchTimeTracker = PlaybackWatchTimeTracker()
    /**
     * A single random id for the whole ViewModel lifetime. It goes to prepare as
     * playbackClientSessionId, and to the websocket reporter and the progress session as
     * clientSessionId, so all three report under the same client session.
     */
    private val hlsClientSessionId = UUID.randomUUID().toString()
    /**
     * Ids already closed by closeHls. Because add returns false for a duplicate, the delayed close
     * and the onCleared close of the same session send only one close request.
     */
    private val closedHlsSessions = mutableSetOf<String>()

    private var attachedAdapter: PlayerAdapter? = null
    private var progressSession: PlaybackSessionManager? = null
    /**
     * The start position for the next prepare. A value of 0 makes resolveStartPosition restore the
     * position from the server. Seek paths store at least 1, so a seek to 0 becomes 1 ms and still
     * counts as an explicit start.
     */
    private var pendingStartMs: Long = startMsOverride
    private var seekDebounceJob: Job? = null
    private var prepareJob: Job? = null
    /**
     * Bumped by every prepare and by seekWithinPreparedWindow when it drops a pending re-prepare.
     * Coroutines compare their captured copy after each suspension.
     */
    private var prepareGeneration = 0L

    // 사용자가 명시적으로 선택한 최대 비디오 높이. null = 자동.
    private val _selectedVideoHeight = MutableStateFlow<Int?>(null)
    val selectedVideoHeight: StateFlow<Int?> = _selectedVideoHeight

    // prepare 응답들에서 모은 선택 가능한 비디오 높이(내림차순, 중복 없음).
    private val _availableVideoHeights = MutableStateFlow<List<Int>>(emptyList())
    val availableVideoHeights: StateFlow<List<Int>> = _availableVideoHeights
    // 예약됐지만 아직 prepare 결과에 반영되지 않은 seek 목표 위치.
    private var pendingSeekTargetMs: Long? = null

    init {
        prepare()
    }

    /**
     * Remote libraries bypass the capability checks in progressEnabled, wsEnabled, canAcceptHls
     * and reportRuntimeFailure.
     */
    private fun isRemote(): Boolean =
        graph.libraryRouter.library(federatedId)?.remote == true

    /**
     * For local libraries, only an explicit false turns progress off. Null capabilities, for
     * example before they load, count as enabled. wsEnabled is the opposite: it needs an explicit
     * true.
     */
    private val progressEnabled: Boolean
        get() = if (isRemote()) true else graph.sessionManager.capabilities.value?.isEnabled("playback_progress") != false

    /**
     * While the state is Preparing or Error, this falls back to the constructor's partId even if
     * an earlier Ready had picked another part.
     */
    private val effectivePartId: Long
        get() = (_state.value as? PrepareState.Ready)?.spec?.selectedPartId ?: partId

    /**
     * The list only grows across prepares. For example, previous [1080, 720], spec [720, 480] and
     * an output class of 0 give [1080, 720, 480]: the 0 is filtered out and the duplicate 720 is
     * merged.
     */
    private fun rememberAvailableVideoHeights(spec: PlaybackSpec) {
        val current = listOfNotNull(
            spec.playbackInfo?.outputVideo?.resolutionClass,
            spec.playbackInfo?.sourceVideo?.resolutionClass,
        )
        _availableVideoHeights.value = (
            _availableVideoHeights.value + spec.availableVideoHeights + current
            ).filter { it > 0 }.distinct().sortedDescending()
    }
    private val wsEnabled: Boolean
        get() = isRemote() ||
            graph.sessionManager.capabilities.value?.isEnabled("websocket_playback") == true
    /**
     * Guards that make repeated Ready emissions idempotent. The websocket reporter starts once per
     * part. Polling starts once per part and generation pair. Next-episode prefetch runs once per
     * next part. currentHlsSpec is the last spec that carried an HLS session id.
     */
    private var wsStartedPartId: Long? = null
    private var cloudPollStartedPartId: Long? = null
    private var cloudPollStartedGeneration: Long? = null
    private var previewPrefetchPartId: Long? = null
    private var currentHlsSpec: PlaybackSpec? = null

    /**
     * Even with zero debounce, the work runs in a launched coroutine, after this call returns.
     */
    fun reseek(targetMs: Long) = scheduleReseek(targetMs, debounceMs = 0L)

    // 연속 입력을 350ms debounce로 하나의 위치로 합친다.
    fun reseekAccumulated(targetMs: Long) = scheduleReseek(targetMs, debounceMs = 350L)

    // 이미 준비된 스트림 안에서의 이동: 예약된 재prepare를 취소하고
    // 다음 prepare의 시작 위치만 갱신한다.
    fun seekWithinPreparedWindow(targetMs: Long) {
        // A non-null pendingSeekTargetMs means a reseek is scheduled or its prepare is in flight.
        // In that case the prepare is cancelled and the generation bumped, so a response already
        // on its way is discarded. Otherwise a running prepare, such as the initial one, is left
        // alone.
        val target = targetMs.coerceAtLeast(0L)
        seekDebounceJob?.cancel()
        if (pendingSeekTargetMs != null) {
            prepareJob?.cancel()
            prepareGeneration += 1
        }
        pendingSeekTargetMs = null
        // Clamped to at least 1 ms so the next prepare treats it as an explicit start rather than
        // restoring from the server.
        pendingStartMs = target.coerceAtLeast(1L)
    }

    // 아직 반영되지 않은 seek 목표가 있으면 그것을 기준으로 상대 이동을 누적한다.
    fun reseekRelative(
        currentAbsoluteMs: Long,
        deltaMs: Long,
        durationMs: Long?,
    ): Long {
        // Relative seeks stack on the unconfirmed target. From 60_000 with no pending target,
        // +10_000 gives 70_000. A second +10_000 before confirmation gives 80_000, or 75_000 if
        // durationMs is 75_000.
        val base = pendingSeekTargetMs ?: currentAbsoluteMs
        val raw = base + deltaMs
        val target = if (durationMs != null && durationMs > 0L) {
            raw.coerceIn(0L, durationMs)
        } else {
            raw.coerceAtLeast(0L)
        }
        scheduleReseek(target, debounceMs = 350L)
        return target
    }

    /**
     * The target is stored before the debounce, so reseekRelative can build on it right away.
     * Cancelling the previous job means only the last target inside the window reaches
     * reseekAfterDelay.
     */
    private fun scheduleReseek(targetMs: Long, debounceMs: Long) {
        val target = targetMs.coerceAtLeast(0L)
        pendingSeekTargetMs = target
        pendingStartMs = target.coerceAtLeast(1L)
        seekDebounceJob?.cancel()
        seekDebounceJob = viewModelScope.launch {
            reseekAfterDelay(debounceMs)
        }
    }

    /**
     * Clears the target only once a Ready's positionOffsetMs is within 2 s of it. For a target of
     * 120_000, an offset of 118_500 clears it, while 110_000 keeps it, so relative seeks keep
     * accumulating on the target.
     */
    fun confirmPendingSeekApplied() {
        val target = pendingSeekTargetMs ?: return
        val currentOffset = (state.value as? PrepareState.Ready)?.spec?.positionOffsetMs
            ?: return
        if (kotlin.math.abs(currentOffset - target) <= 2_000L) {
            pendingSeekTargetMs = null
        }
    }

    // 선택한 최대 높이가 바뀌면 현재 위치에서 다시 prepare한다.
    fun selectVideoHeight(maxHeight: Int, absolutePositionMs: Long) {
        // Choosing the height already selected would otherwise trigger a needless re-prepare.
        if (_selectedVideoHeight.value == maxHeight) return
        val previousHeight = _selectedVideoHeight.value
        _selectedVideoHeight.value = maxHeight
        // 목표 위치를 prepare에 실어 보내고 응답이 올 때까지 현재 Ready를 유지한다.
        pendingStartMs = absolutePositionMs.coerceAtLeast(1L)
        // previousHeight is passed as retainedHeight so that a failed prepare can restore it.
        prepare(keepCurrentReady = true, retainedHeight = previousHeight)
    }

    fun prepare() = prepare(keepCurrentReady = false)

    private fun prepare(keepCurrentReady: Boolean, retainedHeight: Int? = _selectedVideoHeight.value) {
        // 진행 중인 prepare는 취소하고, 세대 번호로 늦게 도착한 응답을 버린다.
        // keepCurrentReady면 새 응답이 올 때까지 현재 Ready를 유지하고, 실패하면 되돌린다.
        val retainedReady = (_state.value as? PrepareState.Ready)?.takeIf { keepCurrentReady }
        // Captured before the state changes. This spec's HLS session is closed once the new spec
        // arrives with a different one.
        val outgoingSpec = currentHlsSpec ?: (_state.value as? PrepareState.Ready)?.spec
        prepareJob?.cancel()
        // Captured so the code after the suspending calls can detect that a newer prepare replaced
        // this one.
        val generation = ++prepareGeneration
        // Without a retained Ready the UI goes to Preparing immediately. With one, the old stream
        // stays visible.
        if (retainedReady == null) _state.value = PrepareState.Preparing
        if (keepCurrentReady) {
            // 기존 진행률 세션을 먼저 종료한다.
            progressSession?.stop()
            progressSession = null
        }
        prepareJob = viewModelScope.launch {
            // The prefetched shortcut applies only to a plain start: no explicit or seek position,
            // automatic part and automatic height, and a known metadata item. Any seek or height
            // choice forces a fresh prepare.
            if (!manualPartSelection && pendingStartMs <= 0L && metadataItemId != null &&
                selectedVideoHeight.value == null
            ) {
                val prefetched = graph.videoPlaybackQueue.consumePrefetched(
                    metadataItemId, partId, federatedId, libraryViewId, viewItemId,
                )
                if (prefetched != null) {
                    // consumePrefetched suspends, so the generation is checked again before the
                    // state is touched.
                    if (generation != prepareGeneration) return@launch
                    closeReplacedHlsLater(outgoingSpec, prefetched)
                    currentHlsSpec = prefetched.takeIf { it.hlsSessionId != null }
                    rememberAvailableVideoHeights(prefetched)
                    _state.value = PrepareState.Ready(prefetched)
                    maybeStartWs(prefetched)
                    maybeStartProgressSession()
                    maybeStartCloudDirectPolling(prefetched)
                    return@launch
                }
            }
            // Either pendingStartMs or the restored server position, with 0 when neither applies.
            val startMs = resolveStartPosition()
            val profile = (graph.sessionManager.state.value as? SessionState.Authenticated)?.profile
            val caps = graph.sessionManager.capabilities.value
            // maxHeight null means automatic. forceTranscode is set only for a manual part
            // selection with no chosen height.
            val next = graph.preparePlaybackUseCase.prepare(
                partId = partId,
                title = title,
                startPositionMs = startMs,
                federatedId = federatedId,
                preferredAudioLang = selectedAudioLang ?: profile?.prefAudioLang,
                preferredSubtitleLang = profile?.prefSubtitleLang,
                preferredSubtitleMode = profile?.prefSubtitleMode ?: "manual",
                metadataItemId = metadataItemId,
                libraryViewId = libraryViewId,
                viewItemId = viewItemId,
                startMsExplicit = true,
                canAcceptRawSubtitle = !isRemote() &&
                    caps?.isEnabled("subtitle_raw") == true,
                canAcceptHls = isRemote() ||
                    caps?.isEnabled("transcode_hls") == true,
                forceTranscode = manualPartSelection && selectedVideoHeight.value == null,
                maxHeight = selectedVideoHeight.value,
                playbackClientSessionId = hlsClientSessionId,
            )
            val state = when (next) {
                is Outcome.Ok -> PrepareState.Ready(next.value)
                is Outcome.Err -> PrepareState.Error(next.error)
            }
            // Another prepare started while this one waited, so its result wins and this one is
            // dropped.
            if (generation != prepareGeneration) return@launch
            (state as? PrepareState.Ready)?.spec?.let { rememberAvailableVideoHeights(it) }
            // On failure after a height change, the old Ready and its height are put back. The
            // progress session stopped above is then restarted for it.
            if (state is PrepareState.Error && retainedReady != null) {
                // The target is cleared so that later relative seeks start again from the player's
                // reported position.
                pendingSeekTargetMs = null
                _selectedVideoHeight.value = retainedHeight
                _state.value = retainedReady
                maybeStartProgressSession()
                return@launch
            }
            // If the result is an Error, next is null, so the outgoing HLS session is closed as
            // replaced.
            closeReplacedHlsLater(outgoingSpec, (state as? PrepareState.Ready)?.spec)
            currentHlsSpec = (state as? PrepareState.Ready)?.spec
                ?.takeIf { it.hlsSessionId != null }
            // When the result is an Error, the websocket, progress and polling steps below all
            // find no Ready and do nothing.
            _state.value = state
            (_state.value as? PrepareState.Ready)?.spec?.let { maybeStartWs(it) }
            // Ready 전에 어댑터가 attach됐으면 진행률 세션이 아직 없으므로 여기서 다시 시도한다.
            // 중복 시작은 progressSession != null 가드가 막는다.
            maybeStartProgressSession()
            (_state.value as? PrepareState.Ready)?.spec?.let { maybeStartCloudDirectPolling(it) }
        }
    }

    // 재생 위치가 85% 지점과 종료 30초 전 중 늦은 시점을 넘으면
    // 큐의 다음 항목을 미리 prepare 해 둔다.
    fun maybePrefetchNextEpisode(positionMs: Long, durationMs: Long) {
        if (durationMs <= 0L || metadataItemId == null) return
        // With durationMs 1_200_000, 85% is 1_020_000 and 30 s before the end is 1_170_000, so
        // prefetch starts at 1_170_000. With 100_000, the values are 85_000 and 70_000, so it
        // starts at 85_000.
        val at85 = (durationMs * 0.85).toLong()
        val thirtyBefore = durationMs - 30_000L
        if (positionMs < maxOf(at85, thirtyBefore)) return
        val next = graph.videoPlaybackQueue.next(metadataItemId) ?: return
        if (previewPrefetchPartId == next.partId) return
        // Set before launching so that repeated position ticks do not start duplicates. It is
        // never reset, so a failed prefetch for the same part is not retried.
        previewPrefetchPartId = next.partId
        viewModelScope.launch {
            // The current libraryViewId is carried over only when the next item has a viewItemId.
            val nextLibraryViewId = next.viewItemId?.let { libraryViewId }
            val previewReady = when (
                val result = graph.playbackRepository.preparePreviewPart(
                    next.partId,
                    federatedId,
                    nextLibraryViewId,
                    next.viewItemId,
                )
            ) {
                is Outcome.Ok -> result.value
                is Outcome.Err -> false
            }
            // A preview that is not ready, or one that failed, skips the full prepare entirely.
            if (!previewReady) return@launch
            val profile = (graph.sessionManager.state.value as? SessionState.Authenticated)?.profile
            val caps = graph.sessionManager.capabilities.value
            // The next item's start position is restored here without checking progressEnabled.
            // Any failure falls back to 0.
            val nextStartMs = when (
                val progress = graph.progressRepository.restorePosition(
                    next.itemId, federatedId, nextLibraryViewId,
                )
            ) {
                is Outcome.Ok -> progress.value ?: 0L
                is Outcome.Err -> 0L
            }
            val prepared = graph.preparePlaybackUseCase.prepare(
                partId = next.partId,
                title = next.title,
                startPositionMs = nextStartMs,
                federatedId = federatedId,
                preferredAudioLang = profile?.prefAudioLang,
                preferredSubtitleLang = profile?.prefSubtitleLang,
                preferredSubtitleMode = profile?.prefSubtitleMode ?: "manual",
                metadataItemId = next.itemId,
                libraryViewId = nextLibraryViewId,
                viewItemId = next.viewItemId,
                startMsExplicit = true,
                canAcceptRawSubtitle = !isRemote() &&
                    caps?.isEnabled("subtitle_raw") == true,
                canAcceptHls = isRemote() ||
                    caps?.isEnabled("transcode_hls") == true,
            )
            if (prepared is Outcome.Ok) {
                // Stored under the same five ids that prepare's prefetched branch later passes to
                // consumePrefetched.
                graph.videoPlaybackQueue.putPrefetched(
                    next.itemId, next.partId, federatedId, nextLibraryViewId, next.viewItemId,
                    prepared.value,
                )
            }
        }
    }

    private fun maybeStartCloudDirectPolling(spec: PlaybackSpec) {
        // Polling is for specs that report a pending cloud-direct URL. Every other Ready returns
        // here.
        if (!spec.cloudDirectPending) return
        val pid = spec.selectedPartId ?: partId
        // A new prepare generation for the same part starts a fresh loop, while the old loop stops
        // on its own generation check.
        if (cloudPollStartedPartId == pid &&
            cloudPollStartedGeneration == prepareGeneration
        ) return
        cloudPollStartedPartId = pid
        cloudPollStartedGeneration = prepareGeneration
        val stableGeneration = prepareGeneration
        viewModelScope.launch {
            // Retry-After를 따르되 최대 30회까지만 폴링한다.
            var delayMs = 5_000L
            var attempt = 0
            while (attempt < 30) {
                delay(delayMs)
                // 파트나 prepare 세대가 바뀌면 폴링을 멈춘다.
                val current = (state.value as? PrepareState.Ready)?.spec ?: return@launch
                // The loop also ends if the state is no longer Ready.
                if ((current.selectedPartId ?: partId) != pid ||
                    stableGeneration != prepareGeneration
                ) return@launch
                when (val outcome = graph.playbackRepository.cloudDirectUrl(
                    pid, federatedId,
                    current.playbackContextToken, current.libraryViewId, current.viewItemId,
                )) {
                    is Outcome.Ok -> {
                        if (stableGeneration != prepareGeneration) return@launch
                        val now = (state.value as? PrepareState.Ready)?.spec
                        // This is an identity check, so any replacement of the Ready spec stops
                        // the loop, even one with equal content.
                        if (now !== current) return@launch
                        val direct = outcome.value
                        // revision이 알려져 있으면 어댑터에 먼저 바인딩한다.
                        direct.asset?.revision?.let { revision ->
                            attachedAdapter?.bindAssetRevision(revision)
                        }
                        if (direct.isReady) {
                            // The loop ends after a promotion attempt whether or not promotion
                            // succeeded.
                            promoteToCloudOrigin(direct)
                            return@launch
                        } else if (direct.isFinal) {
                            return@launch // 최종 실패 — HLS 유지
                        }
                        // 서버가 권고한 대기 시간을 1~30초로 제한한다.
                        delayMs = direct.retryAfterSec.coerceIn(1, 30) * 1000L
                        // Only answers that are neither ready nor final count toward the 30
                        // attempts.
                        attempt++
                    }
                    is Outcome.Err -> return@launch // 폴링 실패 — HLS 유지
                }
            }
        }
    }

    // 재생 중인 스트림을 클라우드 공급원으로 전환한다. 현재 위치 근처의
    // byte-range probe를 통과해야만 활성화한다.
    private suspend fun promoteToCloudOrigin(direct: CloudDirectUrlResponse): Boolean {
        val url = direct.resolvedUrl ?: return false
        val generation = prepareGeneration
        val spec = (state.value as? PrepareState.Ready)?.spec ?: return false
        val pid = spec.selectedPartId ?: partId
        // An answer for a different part than the current Ready is ignored.
        if (direct.partId != null && direct.partId != pid) return false
        val asset = direct.asset
        // byte 동일성이 검증되지 않은 asset은 거절한다.
        if (asset != null && !asset.byteIdentityVerified) {
            Log.w(
                "MaruPlayer", "공급원 전환 취소: byte_identity_verified=false",
            )
            return false
        }
        // Without an attached adapter, the probe starts at byte 0.
        val position = attachedAdapter?.position?.value?.positionMs ?: 0L
        val bytePosition = estimateBytePosition(position, asset?.contentLength)
        // The probe runs on the IO dispatcher. Only a Rejected result cancels the switch.
        val probeResult = withContext(Dispatchers.IO) {
            promoteToCloudOriginProbe(url, direct, bytePosition, asset)
        }
        if (probeResult is RangeProbe.Result.Rejected) {
            Log.w(
                "MaruPlayer", "공급원 전환 취소: ${probeResult.reason}",
            )
            return false
        }
        // The probe suspended, so both the generation and the Ready identity are checked again.
        if (generation != prepareGeneration) return false
        if ((state.value as? PrepareState.Ready)?.spec !== spec) return false
        val adapter = attachedAdapter ?: return false
        // The refresh callback always refreshes the part that was current when promotion began,
        // using this screen's federatedId.
        val cloudSession = CloudDirectSession(
            initial = direct, partId = pid,
            initialContext = spec.playbackContextToken,
            libraryViewId = spec.libraryViewId, viewItemId = spec.viewItemId,
            refresh = { request ->
                graph.playbackRepository.refreshCloudDirect(pid, request, federatedId)
            },
        )
        // 어댑터가 활성화를 거부하면 세션을 닫고 기존 스트림을 유지한다.
        if (!adapter.activateCloudDirect(cloudSession)) {
            cloudSession.close()
            return false
        }
        // The stream is switched only after the adapter accepted the cloud session.
        adapter.switchStream(url, direct.headers, asset?.revision)
        return true
    }

    /**
     * Maps a time position to a byte offset in proportion. Length 1_000_000_000, duration
     * 3_600_000 and position 900_000 give 250_000_000. A position past the end is capped at 0.99,
     * giving 990_000_000. Length 0 yields 0.
     */
    private fun estimateBytePosition(positionMs: Long, contentLength: Long?): Long {
        val length = contentLength ?: return 0L
        val duration = attachedAdapter?.position?.value?.durationMs ?: 0L
        if (duration <= 0L || positionMs <= 0L) return 0L // 알 수 없음 → byte 0
        val fraction = (positionMs.toDouble() / duration).coerceIn(0.0, 0.99)
        return (length * fraction).toLong().coerceIn(0L, (length - 1).coerceAtLeast(0L))
    }

    private suspend fun maybeStartWs(spec: PlaybackSpec) {
        val pid = spec.selectedPartId ?: partId
        // One reporter start per part. wsStartedPartId is set only after a target resolves, so a
        // null target lets a later Ready try again.
        if (!wsEnabled || wsStartedPartId == pid) return
        val target = graph.resolveWsTarget(federatedId) ?: return
        wsStartedPartId = pid
        // On rejection, refreshTarget drops the browse token, pushes the active cloud-direct token
        // for the part, and then resolves a fresh target.
        graph.playbackWsReporter.start(
            base = target.baseUrl, token = target.token, partId = pid,
            metadataItemId = metadataItemId, title = title, decisionMode = spec.decisionMode,
            platform = "tv", durationMs = spec.knownDurationMs,
            clientSessionId = hlsClientSessionId,
            playbackContextToken = spec.playbackContextToken,
            libraryViewId = spec.libraryViewId,
            viewItemId = spec.viewItemId,
            refreshTarget = { rejected ->
                if (rejected) graph.libraryRouter.invalidateBrowseToken(federatedId)
                val cloudToken = attachedAdapter
                    ?.activeCloudDirectSession?.playbackContextToken
                graph.playbackWsReporter.updatePlaybackContext(pid, cloudToken)
                graph.resolveWsTarget(federatedId)
            },
        )
    }

    override fun onCleared() {
        // The debounce is cancelled first so it cannot start a prepare during teardown.
        seekDebounceJob?.cancel()
        prepareJob?.cancel()
        (currentHlsSpec ?: (state.value as? PrepareState.Ready)?.spec)?.let(::closeHls)
        // The reporter is closed here, but the progress session is left for the owner to finish.
        graph.playbackWsReporter.close()
        // progressSession은 flushProgress/finishProgress로 정리한다.
        super.onCleared()
    }

    private fun closeHls(spec: PlaybackSpec) {
        // A close needs both the session id and the ticket. A spec lacking either sends nothing.
        val sessionId = spec.hlsSessionId ?: return
        val ticket = spec.hlsSessionTicket ?: return
        if (!closedHlsSessions.add(sessionId)) return
        // This runs in appScope so the request is not cancelled with viewModelScope.
        graph.appScope.launch {
            graph.playbackRepository.closeHlsSession(sessionId, ticket, federatedId)
        }
    }

    private fun closeReplacedHlsLater(previous: PlaybackSpec?, next: PlaybackSpec?) {
        if (previous == null) return
        val replaced = previous.hlsSessionId ?: return
        // If the new spec keeps the same HLS session, that session is still in use and must not be
        // closed.
        if (replaced == next?.hlsSessionId) return
        // The delayed close runs in appScope, so it still closes the replaced session when the
        // ViewModel is cleared within the 5 s.
        graph.appScope.launch {
            // 교체된 HLS 세션은 잠시 기다린 뒤 닫는다.
            delay(5_000L)
            closeHls(previous)
        }
    }

    private suspend fun resolveStartPosition(): Long {
        // Override가 있으면 그대로 (Continue ▶ / 명시 재진입).
        if (pendingStartMs > 0) return pendingStartMs
        // 서버 비활성화면 progress 미저장 정책이므로 복원 호출도 안 한다.
        val itemId = metadataItemId ?: return 0L
        if (!progressEnabled) return 0L
        return when (val progress = graph.progressRepository.restorePosition(
            itemId, federatedId, libraryViewId,
        )) {
            is Outcome.Ok -> progress.value ?: 0L
            is Outcome.Err -> 0L // 복원 실패는 0s 폴백 — 재생 자체는 막지 않음
        }
    }

    fun attachPlayer(adapter: PlayerAdapter) {
        // The adapter may arrive before or after Ready. Both this call and the end of prepare try
        // to start the session, and it starts once both are present.
        attachedAdapter = adapter
        maybeStartProgressSession()
    }

    private fun maybeStartProgressSession() {
        // Checked in this order: adapter, capability, an existing session, then Ready. Any missing
        // piece means a later caller tries again.
        val adapter = attachedAdapter ?: return
        if (!progressEnabled) return
        if (progressSession != null) return
        // Ready 상태에서만 시작한다.
        val ready = _state.value as? PrepareState.Ready ?: return

        // The manager keeps this Ready snapshot for ids, offset and duration.
        // latestPlaybackContext reads the adapter at each call, so a cloud-direct promotion
        // changes the token it reports.
        val manager = PlaybackSessionManager(
            adapter = adapter,
            progressRepository = graph.progressRepository,
            metadataItemId = metadataItemId,
            partId = effectivePartId,
            federatedId = federatedId,
            playbackContextToken = ready.spec.playbackContextToken,
            latestPlaybackContext = {
                // 클라우드 직결 세션의 토큰이 있으면 그것을 우선한다.
                adapter.activeCloudDirectSession?.playbackContextToken
                    ?: ready.spec.playbackContextToken
            },
            onProgressAccepted = { token ->
                // 활성 클라우드 세션의 토큰과 같을 때만 진행률 수락을 알린다.
                adapter.activeCloudDirectSession?.takeIf { it.playbackContextToken == token }?.progressAccepted()
            },
            clientSessionId = hlsClientSessionId,
            libraryViewId = ready.spec.libraryViewId,
            viewItemId = ready.spec.viewItemId,
            positionOffsetMs = ready.spec.positionOffsetMs,
            fallbackDurationMs = ready.spec.knownDurationMs,
            preferFallbackDuration = ready.spec.seekByRestart,
            watchTimeTracker = watchTimeTracker,
            onReport = { posMs, durMs, playState ->
                if (wsEnabled) {
                    // The websocket context is refreshed before every report so that it follows a
                    // cloud-direct token change.
                    graph.playbackWsReporter.updatePlaybackContext(
                        effectivePartId,
                        adapter.activeCloudDirectSession?.playbackContextToken,
                    )
                    graph.playbackWsReporter.report(posMs, durMs, playState)
                }
            },
        )
        manager.start(viewModelScope)
        // Assigned after start. This non-null value is what blocks a second session until
        // finishProgress or a height change clears it.
        progressSession = manager
    }

    // 재생 중 실패 신고(playback_report capability 가드). 현재 state에서
    // spec과 위치를 가져온다.
    fun reportRuntimeFailure(errorCode: String?, errorDetail: String?) {
        // Remote libraries always report. Local ones need the playback_report capability to be
        // explicitly true.
        if (!isRemote() &&
            graph.sessionManager.capabilities.value?.isEnabled("playback_report") != true
        ) return
        // Both values may be null when the state is not Ready or no adapter is attached, and they
        // are passed on as null.
        val spec = (state.value as? PrepareState.Ready)?.spec
        val positionMs = attachedAdapter?.position?.value?.positionMs
        graph.playbackFailureReporter.report(
            partId = effectivePartId,
            metadataItemId = metadataItemId,
            federatedId = federatedId,
            errorCode = errorCode,
            errorDetail = errorDetail,
            positionMs = positionMs,
            decisionMode = spec?.decisionMode,
        )
    }

    // 즉시 위치 저장.
    fun flushProgress() {
        // Runs in appScope so the save is not tied to viewModelScope.
        progressSession?.flush(graph.appScope)
    }

    // 앱 스코프에서 최종 저장을 맡기고 세션을 해제한다.
    fun finishProgress() {
        progressSession?.finish(graph.appScope)
        // Clearing the field lets a later Ready or attachPlayer call create a new session.
        progressSession = null
    }
}
