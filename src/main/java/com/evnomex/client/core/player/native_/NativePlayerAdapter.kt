/*
 * Runs one lazily built ExoPlayer behind the PlayerAdapter interface and republishes its state,
 * position, tracks and events as flows. ensure builds the player once, with a layered data-source
 * chain (OkHttp reads with cancellation, cloud credentials, cloud range cache, origin switching),
 * FFmpeg-indexed extractors and a custom codec selector. prepare resets the range session, buffer
 * configuration, per-item flags and origin before it sets the media item. Play and seek go through
 * a credential gate that drops stale actions by generation, while the inner listener maps
 * callbacks to PlayerState, applies one-time track preferences and retries once with FFmpeg audio
 * or once without sideloaded subtitles.
 */
package com.evnomex.client.core.player.native_

import android.content.Context
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.decoder.ffmpeg.FfmpegOutputConfig
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.evnomex.client.core.model.AudioTrack
import com.evnomex.client.core.model.PlaybackSpec
import com.evnomex.client.core.model.PlayerTextTrack
import com.evnomex.client.core.model.VideoTrack
import com.evnomex.client.core.model.canonicalLanguageCode
import com.evnomex.client.core.model.normalizedMediaTrackLabel
import com.evnomex.client.core.model.sortedByLanguage
import com.evnomex.client.core.playback.CloudCredentialException
import com.evnomex.client.core.playback.CloudDirectSession
import com.evnomex.client.core.playback.TvAudioMode
import com.evnomex.client.core.playback.TvAudioPolicy
import com.evnomex.client.core.playback.TvPcmChannels
import com.evnomex.client.core.playback.VideoAheadBuffer
import com.evnomex.client.core.playback.VideoBufferPolicy
import com.evnomex.client.core.player.PlayerAdapter
import com.evnomex.client.core.player.PlayerEvent
import com.evnomex.client.core.player.PlayerState
import com.evnomex.client.core.player.PositionInfo
import com.evnomex.client.core.player.TrackInfo
import com.evnomex.client.core.player.isDecoderFailure
import com.evnomex.client.core.player.playbackErrorMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import java.util.Locale

/**
 * Media3(ExoPlayer) 기반 [PlayerAdapter] 구현.
 *
 * [preferSoftwareDecode] 가 켜지면 MediaCodecSelector가 영상 디코더를 소프트웨어 디코더 우선으로 재정렬한다.
 */
class NativePlayerAdapter(
    context: Context,
    private val seekBackMs: Long = 5_000L,
    private val seekForwardMs: Long = 15_000L,
    startupBufferMs: Int = 1_500,
    aheadBuffer: VideoAheadBuffer = VideoAheadBuffer.SEC_50,
    private val audioPolicy: TvAudioPolicy = TvAudioPolicy(TvAudioMode.AUTO, TvPcmChannels.STEREO),
    private val matroskaIndexOverride: String? = null,
    private val cloudRangeCacheEnabled: Boolean = true,
    private val mediaHttpClient: OkHttpClient = MediaHttp.client,
) : PlayerAdapter {

    /**
     * Only the application context is kept; it serves the player, the data sources and toasts.
     */
    private val appContext = context.applicationContext
    /**
     * Computed once from the startup buffer, the ahead-buffer choice and the heap limit.
     * loadControl is built from it here, and prepare only reconfigures it for each item.
     */
    private val bufferPlan = VideoBufferPolicy.plan(
        startupBufferMs,
        aheadBuffer,
        Runtime.getRuntime().maxMemory(),
    )
    private val loadControl = VideoBufferPolicy.loadControl(bufferPlan)

    private val _playbackState = MutableStateFlow(PlayerState.IDLE)
    override val playbackState: StateFlow<PlayerState> = _playbackState.asStateFlow()

    private val _position = MutableStateFlow(PositionInfo())
    override val position: StateFlow<PositionInfo> = _position.asStateFlow()

    private val _tracks = MutableStateFlow(TrackInfo())
    override val tracks: StateFlow<TrackInfo> = _tracks.asStateFlow()

    /**
     * Internal so the top-level credential helpers can emit into it. With no replay, events go
     * nowhere while nobody collects; with collectors, tryEmit fails and the event is lost once 8
     * are waiting.
     */
    internal val _events = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 8)
    override val events: SharedFlow<PlayerEvent> = _events.asSharedFlow()
    private val diagnostics = NativePlaybackDiagnostics.createIfEnabled()
    private val subtitleOffset = SubtitleOffsetController()
    /** prepare마다 Matroska 인덱스 모드를 갱신하기 위해 보관한다. */
    private var matroskaExtractorsFactory: FfmpegIndexedExtractorsFactory? = null

    /**
     * Volatile because codecSelector reads it during codec selection on the player's playback
     * thread. prepare sets it before the media item is set.
     */
    @Volatile
    private var preferSoftwareDecode = false

    /**
     * An empty list for an audio MIME leaves no MediaCodec decoder for it, so the FFmpeg extension
     * renderer has to decode it. This happens for the MIME forced after an audio failure, and for
     * any FFmpeg-supported audio under CONVERT.
     */
    private val codecSelector = MediaCodecSelector { mimeType, requiresSecure, requiresTunneling ->
        val decoders = MediaCodecSelector.DEFAULT
            .getDecoderInfos(mimeType, requiresSecure, requiresTunneling)
        // The audio case is checked first, and the software preference only reorders video. With
        // preferSoftwareDecode, [hw A, sw B, hw C] becomes [sw B, hw A, hw C].
        when {
            MimeTypes.isAudio(mimeType) &&
                (
                    forcedFfmpegAudioMime == mimeType ||
                        (
                            audioPolicy.mode == TvAudioMode.CONVERT &&
                                FfmpegLibrary.isAvailable() &&
                                FfmpegLibrary.supportsFormat(mimeType)
                        )
                    ) -> emptyList()
            // 안정 정렬이므로 같은 등급 안의 기존 디코더 순서는 유지된다.
            preferSoftwareDecode && MimeTypes.isVideo(mimeType) -> decoders.sortedByDescending { it.softwareOnly }
            else -> decoders
        }
    }
    /**
     * Null until ensure builds it and again after release. While it is null, most controls do
     * nothing.
     */
    private var exo: ExoPlayer? = null
    private val originRouter = OriginRouter()
    /**
     * Main.immediate runs credential continuations, and so the gated player actions, on the main
     * thread. SupervisorJob stops one failed launch from cancelling the others. release cancels
     * the scope, and later launches here do not run.
     */
    private val cloudScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Bumped by each gated action, by pause and by release. A pending action runs only if the
     * value it captured is still current.
     */
    internal var cloudActionGeneration = 0L

    // 클라우드 직결 영상에 범위기반 세션과 취소 가능한 read 경계를 둔다.
    private val rangeSession = CloudRangeSession().apply {
        // Matches both the URL of the origin now playing and the router's logical stream URI.
        handlesUri = { uri ->
            originRouter.active?.url == uri || originRouter.logicalUri == uri
        }
    }
    /**
     * Cancellation covers reads of range-session URIs only while the session is enabled, and it is
     * given the session's current read epoch.
     */
    private val mediaReadCancellation = MediaReadCancellation(
        { uri -> rangeSession.enabled && rangeSession.handlesUri(uri) },
        { rangeSession.readEpoch.get() },
    )
    /**
     * Timing marks used only for log lines. seekStartedAtMs is 0 when no seek is being timed.
     */
    private var prepareStartedAtMs = 0L
    private var seekStartedAtMs = 0L
    private var seekTargetMs = 0L
    /**
     * Starts at 0 and is compared against C.AUDIO_SESSION_ID_UNSET before an enhancer is created.
     */
    private var audioSessionId = 0
    private var losslessLoudnessEnhancer: LoudnessEnhancer? = null
    private var activeAudioFormat: Format? = null
    private var ffmpegAudioDecoderActive = false

    /**
     * Tracks the live audio decoder and format so loudness compensation can be added or removed as
     * they change.
     */
    private val audioAnalyticsListener = object : AnalyticsListener {
        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            // A decoder name starting with "ffmpeg", in any case, marks the FFmpeg renderer.
            // Compensation is re-checked because it applies only to FFmpeg downmixes.
            ffmpegAudioDecoderActive = decoderName.startsWith("ffmpeg", ignoreCase = true)
            updateLosslessLoudnessCompensation()
        }

        override fun onAudioDisabled(
            eventTime: AnalyticsListener.EventTime,
            decoderCounters: DecoderCounters,
        ) {
            // When audio is disabled, the format, the decoder flag and the enhancer are all
            // dropped, so the next audio setup starts from nothing.
            activeAudioFormat = null
            ffmpegAudioDecoderActive = false
            releaseLosslessLoudnessEnhancer()
        }

        override fun onAudioInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            activeAudioFormat = format
            updateLosslessLoudnessCompensation()
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            Log.d("MaruPlaybackTiming", "videoDecoder=$decoderName initMs=$initializationDurationMs")
        }

        override fun onRenderedFirstFrame(
            eventTime: AnalyticsListener.EventTime,
            output: Any,
            renderTimeMs: Long,
        ) {
            // Measured from the last prepare call. Error retries re-prepare the player without
            // moving this mark, so their time is included.
            val elapsedMs = SystemClock.elapsedRealtime() - prepareStartedAtMs
            Log.d("MaruPlaybackTiming", "firstFrame elapsedMs=$elapsedMs")
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long,
        ) {
            Log.w("MaruPlaybackTiming", "droppedFrames=$droppedFrames elapsedMs=$elapsedMs")
        }
    }

    /**
     * Builds the player on the first call and returns the same instance afterwards.
     */
    fun exoPlayerOrCreate(): ExoPlayer = ensure()

    override val activeCloudDirectSession: CloudDirectSession?
        get() = originRouter.cloudSession

    /**
     * Accepts a session only when it matches the bound asset revision (if one is bound) and the
     * chosen part (if one is set). Otherwise it returns false and changes nothing; for example,
     * bound revision "r2" against a session revision "r1" returns false.
     */
    override fun activateCloudDirect(session: CloudDirectSession): Boolean {
        val expectedRevision = originRouter.assetRevision
        if (expectedRevision != null && expectedRevision != session.snapshot.bundle.asset?.revision) {
            return false
        }
        val requestedPartId = currentSpec?.selectedPartId
        if (requestedPartId != null && requestedPartId != session.partId) return false
        // A different previous session is closed before it is replaced; activating the same
        // instance again skips the close.
        if (originRouter.cloudSession !== session) {
            originRouter.cloudSession?.close()
        }
        // Registers the sideload subtitle URLs, so that credential lookups for those URIs in
        // ensure go through this session.
        session.registerSubtitleUrls(currentSpec?.sideloadSubtitles?.map { it.url } ?: emptyList())
        originRouter.cloudSession = session
        // After this copy, the subtitle media source factory sees a cloud session when it checks
        // currentSpec.
        currentSpec = currentSpec?.copy(cloudDirectSession = session)
        session.start(cloudScope)
        return true
    }

    /**
     * Fire-and-forget refresh for the active session. A failure surfaces only as an error event.
     */
    override fun preflightCloudCredentials() {
        val session = activeCloudDirectSession ?: return
        cloudScope.launch { preflightCloudCredentials(session, this@NativePlayerAdapter) }
    }

    /** 클라우드 세션이 있으면 자격 증명을 확인한 뒤, 그 사이 다른 조작이 없을 때만 [action]을 실행한다. */
    private fun withCloudCredentials(action: () -> Unit) {
        // Without a session, the action runs right away on the calling thread. With one, it runs
        // later on the main thread, after the credential check.
        val session = activeCloudDirectSession
        if (session == null) {
            action()
            return
        }
        // For example, seekTo(10 s) followed by seekTo(20 s) before the first check finishes
        // captures generations 1 and 2, and only the second seek runs.
        cloudActionGeneration += 1L
        val generation = cloudActionGeneration
        cloudScope.launch {
            withCloudCredentials(session, this@NativePlayerAdapter, generation, action)
        }
    }

    /** 클라우드 Range 캐시/윈도잉 지표. */
    fun rangeCacheStats(): Map<String, Long> = rangeSession.stats() +
        ("cancelledCalls" to mediaReadCancellation.cancelledCalls.get())

    /**
     * Idempotent. The FFmpeg output channel count is set before any renderer exists, so downmixing
     * follows the PCM channel policy.
     */
    private fun ensure(): ExoPlayer {
        exo?.let { return it }
        FfmpegOutputConfig.setTargetChannelCount(audioPolicy.pcmChannels.channels)
        // Range 세션 대상 URI는 플랜 창 크기로, 그 외는 256KB 단위로 읽는다.
        val upstream = OkHttpMediaDataSource.Factory(
            mediaHttpClient,
            mediaReadCancellation,
            diagnostics,
        ) { uri ->
            if (rangeSession.enabled && rangeSession.handlesUri(uri)) rangeSession.plan.windowBytes else 262_144
        }
        // Credentials come from the cloud session for URIs it registered as subtitles, and from
        // the router for everything else. The failure callback posts to the main looper, so the
        // toast is shown on the main thread whatever thread reports the failure.
        val credentialedUpstream = CloudCredentialDataSource.Factory(
            upstream,
            { uri ->
                val cloudSession = originRouter.cloudSession
                if (cloudSession?.handlesSubtitle(uri) == true) {
                    cloudSession
                } else {
                    originRouter.credentialsFor(uri)
                }
            },
            {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(appContext, "자막 인증을 갱신하지 못했습니다.", Toast.LENGTH_LONG).show()
                }
            },
        )
        // 클라우드 Range 캐시 계층.
        val cloudRangeCache = CloudRangeDataSource.Factory(credentialedUpstream, rangeSession)
        // Wrapping from the inside out: OkHttp reads, credentials, range cache, DefaultDataSource
        // (which also serves non-HTTP URIs), and origin switching as the outermost layer.
        val baseDataSourceFactory = DefaultDataSource.Factory(appContext, cloudRangeCache)
        val dataSourceFactory = SwitchableOriginDataSource.Factory(originRouter, baseDataSourceFactory)
        // Renderers get the audio sync offset and the subtitle offset controller. Decoder fallback
        // lets the next decoder in the selector's list be tried, and passthrough turns the FFmpeg
        // extension renderers off.
        val renderersFactory = AudioSyncRenderersFactory(appContext, audioPolicy.syncOffsetMs, subtitleOffset)
            .setMediaCodecSelector(codecSelector)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(
                if (audioPolicy.mode == TvAudioMode.PASSTHROUGH) {
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
                } else {
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                },
            )
        // The epoch supplier, seek confirmer and reposition follower are passed only when the
        // range cache is enabled; otherwise the extractors get nulls.
        val ffmpegExtractors = FfmpegIndexedExtractorsFactory(
            dataSourceFactory,
            cloudRangeCacheEnabled,
            if (cloudRangeCacheEnabled) { { rangeSession.readEpoch.get() } } else null,
            if (cloudRangeCacheEnabled) ExtractorSeekConfirmer(rangeSession) else null,
            if (cloudRangeCacheEnabled) ExtractorRepositionFollower(rangeSession) else null,
        )
        // Kept so that prepare can reset the indexes and set the index mode for each item.
        matroskaExtractorsFactory = ffmpegExtractors
        // The subtitle source factory reads currentSpec whenever it checks, so a session attached
        // later, or one still pending, counts as cloud playback. Frame-rate switching happens only
        // when it is seamless.
        exo = ExoPlayer.Builder(appContext, renderersFactory)
            // FFmpeg 인덱스 Matroska 추출기를 모든 소스에 적용한다.
            .setMediaSourceFactory(
                CloudSubtitleMediaSourceFactory(
                    DefaultMediaSourceFactory(dataSourceFactory, ffmpegExtractors),
                    dataSourceFactory,
                ) { currentSpec?.cloudDirectSession != null || currentSpec?.cloudDirectPending == true },
            )
            .setLoadControl(loadControl)
            .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(seekBackMs)
            .setSeekForwardIncrementMs(seekForwardMs)
            .build().also { player ->
                player.addListener(listener)
                player.addAnalyticsListener(audioAnalyticsListener)
                diagnostics?.attach(player)
            }
        return exo!!
    }

    /**
     * Order matters. The buffer and range session are reset and in-flight reads are cancelled
     * before the player is touched, the session and flags are swapped before bindOrigin, and the
     * media item is set last.
     */
    override fun prepare(spec: PlaybackSpec) {
        prepareStartedAtMs = SystemClock.elapsedRealtime()
        Log.d(
            "MaruPlaybackTiming",
            "prepare start positionMs=${spec.startPositionMs} sideload=${spec.sideloadSubtitles.size} " +
                "mode=${spec.decisionMode} cloud=${spec.httpHeaders.isNotEmpty()}",
        )
        val previousSpec = currentSpec
        preferSoftwareDecode = spec.preferSoftwareDecode
        // Duration after the position offset. A known 7_200_000 ms with an offset of 600_000 ms
        // gives 6_600_000 ms; a negative offset counts as 0, and an offset past the end gives 0.
        val loadedDurationMs = spec.knownDurationMs?.let {
            (it - spec.positionOffsetMs.coerceAtLeast(0L)).coerceAtLeast(0L)
        }
        loadControl.configure(spec.isTranscodedPlayback, loadedDurationMs)
        val mediaContainer = spec.playbackInfo?.sourceVideo?.container
        // Range caching needs the adapter setting, direct rather than transcoded playback, and a
        // container the policy supports.
        val cloudRangeEligible = cloudRangeCacheEnabled &&
            !spec.isTranscodedPlayback &&
            CloudRangePolicy.supports(mediaContainer)
        // Converts kbps to bps, so 8_000 kbps becomes 8_000_000 bps; the value is null when the
        // bitrate is unknown.
        val declaredBitrateBps = spec.playbackInfo?.sourceVideo?.bitrateKbps?.let { it * 1_000L }
        rangeSession.reset(
            cloudRangeEligible,
            CloudRangePolicy.plan(
                declaredBitrateBps,
                spec.playbackInfo?.sourceVideo?.resolutionClass,
                Runtime.getRuntime().maxMemory(),
            ),
        )
        // Reads still open for the previous item are cancelled after the session has been reset.
        mediaReadCancellation.cancelActive()

        val player = ensure()
        // Index state from the previous item is dropped. The mode comes from the container and
        // resolution, with the override defaulting to "auto".
        matroskaExtractorsFactory?.resetIndexes()
        val matroskaIndexMode = MatroskaIndexPolicy.select(
            spec.playbackInfo?.sourceVideo?.container,
            spec.playbackInfo?.sourceVideo?.resolutionClass,
            matroskaIndexOverride ?: "auto",
        )
        matroskaExtractorsFactory?.indexMode = matroskaIndexMode
        Log.d(
            "MaruPlaybackTiming",
            "mkvExtractor=${matroskaIndexMode.name.lowercase()} " +
                "container=${spec.playbackInfo?.sourceVideo?.container} " +
                "height=${spec.playbackInfo?.sourceVideo?.resolutionClass} " +
                "override=auto",
        )
        _playbackState.value = PlayerState.PREPARING
        // The previous session is closed whenever the new spec brings a different one, including
        // none.
        if (activeCloudDirectSession !== spec.cloudDirectSession) {
            activeCloudDirectSession?.close()
        }
        currentSpec = spec
        spec.cloudDirectSession?.registerSubtitleUrls(spec.sideloadSubtitles.map { it.url })
        originRouter.cloudSession = spec.cloudDirectSession
        spec.cloudDirectSession?.start(cloudScope)
        hasSideloadSubs = spec.sideloadSubtitles.isNotEmpty()
        // Per-item one-shot flags. Each retry and each preference is applied at most once for each
        // prepare.
        recoveredFromSubtitleError = false
        audioFallbackApplied = false
        preferredAudioApplied = false
        preferredSubtitleApplied = false
        forcedFfmpegAudioMime = null
        ffmpegAudioRetryApplied = false
        // A missing previous spec counts as a change. Non-HLS items keep the previous position
        // value until the next update.
        if (spec.hlsSessionId != null &&
            (spec.hlsSessionId != previousSpec?.hlsSessionId ||
                spec.positionOffsetMs != previousSpec.positionOffsetMs)
        ) {
            // HLS 세션이나 위치 오프셋이 바뀌면 위치를 초기화한다.
            _position.value = PositionInfo(durationMs = loadedDurationMs ?: 0L)
        }
        bindOrigin(spec)

        // 트랙 선호 언어(선택 사항)를 트랙 선택 파라미터에 반영 — 해당 트랙이 자동 선택된다.
        val params = player.trackSelectionParameters.buildUpon().apply {
            // Text is re-enabled because selectSubtitleTrack(null) disables it and that setting
            // stays on the player across items. Blank preferences are ignored.
            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            spec.preferredAudioLang?.takeIf { it.isNotBlank() }?.let { setPreferredAudioLanguage(it) }
            spec.preferredSubtitleLang?.takeIf { it.isNotBlank() }?.let { setPreferredTextLanguage(it) }
        }.build()
        player.trackSelectionParameters = params

        player.setMediaItem(buildMediaItem(spec, includeSubtitles = true))
        player.prepare()
        // Applied after prepare; a value of 0 or less keeps the default start.
        if (spec.startPositionMs > 0) player.seekTo(spec.startPositionMs)
    }

    /**
     * True if any one holds: the server reports transcoding, the decision mode contains
     * "transcode" in any case, or an HLS session exists.
     */
    private val PlaybackSpec.isTranscodedPlayback: Boolean
        get() = playbackInfo?.isTranscoding == true ||
            decisionMode?.contains("transcode", ignoreCase = true) == true ||
            hlsSessionId != null

    private fun bindOrigin(spec: PlaybackSpec) {
        // Non-empty headers pick the cloud-direct label. The asset revision comes from the spec's
        // session when there is one.
        val cloudDirect = spec.httpHeaders.isNotEmpty()
        val originLabel = if (cloudDirect) "클라우드 직결" else "프록시"
        val origin = MediaOrigin(spec.streamUrl, spec.httpHeaders, originLabel)
        originRouter.start(
            spec.streamUrl,
            origin,
            spec.cloudDirectSession?.snapshot?.bundle?.asset?.revision,
        )
    }

    /**
     * Sideload ids take the form "sideload:<index>" so buildTrackInfo can mark them as external.
     * The MIME type falls back to VTT when it is missing or blank, and only the track at
     * defaultSubtitleIndex gets the default flag. includeSubtitles=false is used by the
     * subtitle-error retry.
     */
    private fun buildMediaItem(spec: PlaybackSpec, includeSubtitles: Boolean): MediaItem =
        MediaItem.Builder()
            .setUri(spec.streamUrl)
            .setMimeType(spec.streamMimeType)
            .setSubtitleConfigurations(
                if (!includeSubtitles) emptyList() else spec.sideloadSubtitles.mapIndexed { i, s ->
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(s.url))
                        .setId("sideload:$i") // 사이드로드 트랙 식별용 prefix (내장 트랙과 구분)
                        .setMimeType(s.mimeType?.takeIf { it.isNotBlank() } ?: MimeTypes.TEXT_VTT)
                        .setLanguage(s.lang)
                        .setLabel(s.label)
                        .setSelectionFlags(if (i == spec.defaultSubtitleIndex) C.SELECTION_FLAG_DEFAULT else 0)
                        .build()
                },
            )
            .build()

    override fun bindAssetRevision(revision: String?) {
        originRouter.bindAssetRevision(revision)
    }

    /**
     * Changes the origin in place without re-preparing. The spec is updated only when the router
     * accepts the promotion, so later error retries bind the new URL and headers.
     */
    override fun switchStream(url: String, headers: Map<String, String>, assetRevision: String?) {
        val spec = currentSpec ?: return
        if (!originRouter.promote(
                MediaOrigin(url, headers, "클라우드 직결"),
                assetRevision,
            )
        ) {
            Log.i("MaruPlayer", "origin 전환 생략(라우팅 대상 아님 또는 동일 URL)")
            return
        }
        currentSpec = spec.copy(streamUrl = url, httpHeaders = headers)
        Log.i("MaruPlayer", "origin 전환 요청 → 클라우드 직결(재생 유지)")
    }

    /**
     * Both calls run inside the credential gate, after the check when a cloud session is active.
     */
    override fun play() {
        withCloudCredentials {
            exo?.playWhenReady = true
            exo?.play()
        }
    }
    /**
     * Runs at once without waiting for credentials. Bumping the generation drops any play or seek
     * still waiting on credentials.
     */
    override fun pause() {
        cloudActionGeneration += 1L
        exo?.pause()
    }
    override fun seekTo(positionMs: Long) {
        withCloudCredentials { seekToWithCredentials(positionMs) }
    }

    /**
     * The seek is logged even when no player exists yet.
     */
    private fun seekToWithCredentials(positionMs: Long) {
        markSeek(positionMs)
        val player = exo ?: return
        // A target between the current and buffered positions keeps open reads. At 60_000 ms with
        // 90_000 ms buffered, 75_000 is inside the window and 30_000 is not. Otherwise the range
        // session begins a seek, and the reads open just before player.seekTo are snapshotted and
        // then cancelled.
        val insideBufferedWindow = positionMs >= player.currentPosition &&
            positionMs <= player.bufferedPosition
        if (!insideBufferedWindow && rangeSession.enabled) {
            rangeSession.beginSeek(positionMs)
        }
        val obsoleteCalls = if (insideBufferedWindow) {
            emptyList()
        } else {
            mediaReadCancellation.snapshot()
        }
        player.seekTo(positionMs)
        mediaReadCancellation.cancel(obsoleteCalls)
        updatePosition()
    }

    override fun seekBack() {
        // Uses the published position, which already has the sync offset applied, and clamps at 0:
        // from 3_000 ms a 5_000 ms step lands on 0.
        val target = (_position.value.positionMs - seekBackMs).coerceAtLeast(0L)
        seekTo(target)
    }

    override fun seekForward() {
        // Clamped to the duration when it is known, so 7_190_000 + 15_000 of 7_200_000 gives
        // 7_200_000. A duration of 0 sets no upper bound.
        val target = (_position.value.positionMs + seekForwardMs)
            .coerceAtMost(_position.value.durationMs.takeIf { it > 0 } ?: Long.MAX_VALUE)
        seekTo(target)
    }

    private fun markSeek(positionMs: Long) {
        seekTargetMs = positionMs
        seekStartedAtMs = SystemClock.elapsedRealtime()
        Log.d("MaruPlaybackTiming", "seekStart targetMs=$positionMs")
    }

    override fun refreshPosition() = updatePosition()

    override fun selectAudioTrack(trackId: String) = applyOverride(C.TRACK_TYPE_AUDIO, trackId)

    /**
     * null turns text off entirely and clears text overrides; choosing a track later turns text
     * back on through enableTrackType.
     */
    override fun selectSubtitleTrack(trackId: String?) {
        val player = exo ?: return
        if (trackId == null) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build()
            return
        }
        applyOverride(C.TRACK_TYPE_TEXT, trackId, enableTrackType = true)
    }

    override fun setSubtitleOffsetMs(offsetMs: Long) = subtitleOffset.setOffsetMs(offsetMs)

    /**
     * null returns video to automatic selection by clearing the video overrides.
     */
    override fun selectVideoTrack(trackId: String?) {
        val player = exo ?: return
        if (trackId == null) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .build()
            return
        }
        applyOverride(C.TRACK_TYPE_VIDEO, trackId)
    }

    private fun applyOverride(trackType: Int, trackId: String, enableTrackType: Boolean = false) {
        val player = exo ?: return
        // Ids take the form "group:track" as built by buildTrackInfo; a malformed id returns
        // silently.
        val (groupIndex, trackIndex) = decodeTrackId(trackId) ?: return
        val groups = player.currentTracks.groups
        // An id from an older track list may point at a different group now. A type mismatch, a
        // missing group or a missing track is ignored rather than applied.
        if (groupIndex !in groups.indices || groups[groupIndex].type != trackType) return
        if (trackIndex !in 0 until groups[groupIndex].length) return
        val mediaGroup = groups[groupIndex].mediaTrackGroup
        val override = TrackSelectionOverride(mediaGroup, listOf(trackIndex))
        val selected = mediaGroup.getFormat(trackIndex)
        Log.d(
            "MaruTrackSelection",
            "override type=$trackType id=$trackId mime=${selected.sampleMimeType} lang=${selected.language} formatId=${selected.id}",
        )
        // Clears existing overrides of this type first, so only the one chosen track of the type
        // is forced.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().apply {
            if (enableTrackType) setTrackTypeDisabled(trackType, false)
            clearOverridesOfType(trackType)
            setOverrideForType(override)
        }.build()
    }

    /**
     * Replaced by prepare, and by copies in activateCloudDirect and switchStream. Read by retries,
     * track building and the subtitle source factory.
     */
    private var currentSpec: PlaybackSpec? = null

    // 사이드로드 자막 처리 추적
    private var hasSideloadSubs = false
    private var recoveredFromSubtitleError = false
    private var audioFallbackApplied = false
    private var preferredAudioApplied = false
    private var preferredSubtitleApplied = false
    /**
     * Volatile because codecSelector reads it during codec selection. Set after an audio decode
     * failure and cleared on prepare.
     */
    @Volatile
    private var forcedFfmpegAudioMime: String? = null
    private var ffmpegAudioRetryApplied = false

    /**
     * Ids are "group:track" across all groups, and unsupported tracks are skipped. Subtitles are
     * sorted by preference rank before the language sort, audio is sorted by language only, and
     * video keeps the player's order.
     */
    private fun buildTrackInfo(tracks: Tracks): TrackInfo {
        val audio = mutableListOf<AudioTrack>()
        val subtitle = mutableListOf<Pair<PlayerTextTrack, Int>>()
        val video = mutableListOf<VideoTrack>()
        // 트랜스코딩 재생이면 서버가 선택한 언어를 언어 정보가 없는 트랙의 대체값으로 쓴다.
        val playbackInfo = currentSpec?.playbackInfo?.takeIf { it.isTranscoding }
        val selectedTranscodeAudioLanguage = playbackInfo?.audio?.selectedLanguage
        val externalSubtitle = playbackInfo?.subtitle

        tracks.groups.forEachIndexed { gi, group ->
            for (ti in 0 until group.mediaTrackGroup.length) {
                if (!group.isTrackSupported(ti)) continue
                val f = group.getTrackFormat(ti)
                val id = "$gi:$ti"
                val sel = group.isTrackSelected(ti)
                when (group.type) {
                    // When a track has no language, the language the transcode selected is used
                    // instead. A channel count of 0 or less becomes null.
                    C.TRACK_TYPE_AUDIO -> audio += AudioTrack(
                        id,
                        canonicalLanguageCode(f.language) ?: canonicalLanguageCode(selectedTranscodeAudioLanguage),
                        audioLabel(f, ti, selectedTranscodeAudioLanguage),
                        f.channelCount.takeIf { it > 0 },
                        sel,
                    )
                    C.TRACK_TYPE_TEXT -> {
                        // Sideload tracks are found by the "sideload:" id set in buildMediaItem.
                        val external = f.id?.contains("sideload:") == true
                        val format = sourceSubtitleMimeType(f)
                        val language = canonicalLanguageCode(f.language)
                            ?: canonicalLanguageCode(externalSubtitle?.language)
                        val label = normalizedMediaTrackLabel(
                            f.label,
                            canonicalLanguageCode(f.language) ?: externalSubtitle?.language,
                            "자막 ${ti + 1}",
                        )
                        subtitle += PlayerTextTrack(
                            id,
                            language,
                            "$label · ${if (external) "외부" else "내부"} ${subtitleTypeLabel(format)}",
                            sel,
                        ) to subtitlePreferenceRank(format, external)
                    }
                    C.TRACK_TYPE_VIDEO -> video += VideoTrack(
                        id,
                        videoLabel(f),
                        f.height.takeIf { it > 0 },
                        sel,
                    )
                }
            }
        }
        return TrackInfo(
            sortedByLanguage(audio) { it.lang.orEmpty() },
            sortedByLanguage(subtitle.sortedBy { it.second }) { it.first.lang.orEmpty() }.map { it.first },
            video,
        )
    }

    /**
     * Compares canonical codes. Returns false when either side has no canonical code, so a missing
     * language never matches.
     */
    private fun languagesMatch(actual: String?, preferred: String?): Boolean {
        val actualCode = canonicalLanguageCode(actual) ?: return false
        val preferredCode = canonicalLanguageCode(preferred) ?: return false
        return actualCode == preferredCode
    }

    /**
     * Height takes priority, so height 1080 gives "1080p". Width is shown only when the height is
     * unknown.
     */
    private fun videoLabel(format: Format): String =
        when {
            format.height > 0 -> "${format.height}p"
            format.width > 0 -> "${format.width}×${format.height}"
            else -> "화질"
        }

    /** 트랙 제목과 채널 구성을 합친 오디오 트랙 라벨. */
    private fun audioLabel(
        format: Format,
        index: Int,
        sourceLanguage: String? = null,
    ): String {
        val language = canonicalLanguageCode(format.language) ?: sourceLanguage
        val fallback = "오디오 ${index + 1}"
        val title = normalizedMediaTrackLabel(format.label, language, fallback)
        // Only 1, 2, 6 and 8 channels get a suffix; any other count, including unknown, shows the
        // title alone.
        val channels = when (format.channelCount) {
            1 -> "모노"
            2 -> "스테레오"
            6 -> "5.1채널"
            8 -> "7.1채널"
            else -> null
        }
        return channels?.let { "$title · $it" } ?: title
    }

    private fun subtitleTypeLabel(mimeType: String?): String = when (mimeType?.lowercase()) {
        MimeTypes.TEXT_VTT -> "VTT"
        MimeTypes.TEXT_SSA -> "ASS"
        MimeTypes.APPLICATION_SUBRIP -> "SRT"
        MimeTypes.APPLICATION_PGS -> "PGS"
        MimeTypes.APPLICATION_VOBSUB, "application/x-dvd-subtitle" -> "VobSub"
        MimeTypes.APPLICATION_DVBSUBS -> "DVB"
        else -> "자막"
    }

    private fun sourceSubtitleMimeType(format: Format): String? = when (format.sampleMimeType) {
        // Media3 cue 샘플이면 codecs에 담긴 원본 자막 형식을 쓴다.
        MimeTypes.APPLICATION_MEDIA3_CUES -> format.codecs ?: format.sampleMimeType
        else -> format.sampleMimeType
    }

    /**
     * Requires exactly two integer parts: "3:1" gives (3, 1), while "3", "3:1:0" and "a:1" give
     * null. Negative numbers parse here and are rejected by the index checks in applyOverride.
     */
    private fun decodeTrackId(trackId: String): Pair<Int, Int>? {
        val parts = trackId.split(":")
        if (parts.size != 2) return null
        val groupIndex = parts[0].toIntOrNull() ?: return null
        val trackIndex = parts[1].toIntOrNull() ?: return null
        return groupIndex to trackIndex
    }

    override fun setPlaybackSpeed(speed: Float) {
        exo?.setPlaybackSpeed(speed)
    }

    /**
     * Order: bump the generation so pending gated actions are dropped, close the session and
     * cancel the scope, advance the read epoch and cancel reads, then detach listeners and the
     * probe before releasing the player. exo becomes null, so ensure would build a new player.
     */
    override fun release() {
        cloudActionGeneration += 1L
        activeCloudDirectSession?.close()
        cloudScope.cancel()
        rangeSession.readEpoch.incrementAndGet()
        mediaReadCancellation.cancelActive()
        originRouter.clear()
        exo?.removeListener(listener)
        exo?.removeAnalyticsListener(audioAnalyticsListener)
        exo?.let { diagnostics?.detach(it) }
        releaseLosslessLoudnessEnhancer()
        exo?.release(); exo = null
        _playbackState.value = PlayerState.IDLE
    }

    /**
     * FFmpeg가 다채널 무손실 오디오를 스테레오로 다운믹스할 때만 LoudnessEnhancer로 600mB 이득을 더한다.
     */
    private fun updateLosslessLoudnessCompensation() {
        // Every condition must hold, and losing any one releases the enhancer. An existing
        // enhancer is kept rather than rebuilt, which is why a session id change releases it
        // first. If creation fails, the failure is logged and no enhancer is kept, so the next
        // format or decoder event tries again.
        val format = activeAudioFormat
        val shouldApply = ffmpegAudioDecoderActive &&
            audioPolicy.pcmChannels == TvPcmChannels.STEREO &&
            audioSessionId != C.AUDIO_SESSION_ID_UNSET &&
            format != null &&
            format.channelCount > 2 &&
            format.sampleMimeType in LOSSLESS_AUDIO_MIME_TYPES

        if (!shouldApply) {
            releaseLosslessLoudnessEnhancer()
            return
        }
        if (losslessLoudnessEnhancer != null) return

        runCatching {
            LoudnessEnhancer(audioSessionId).apply {
                setTargetGain(LOSSLESS_DOWNMIX_GAIN_MB)
                setEnabled(true)
            }
        }
            .onFailure { error ->
                Log.w("MaruPlayer", "Lossless loudness compensation unavailable", error)
            }
            .onSuccess { enhancer -> losslessLoudnessEnhancer = enhancer }
    }

    /**
     * Disable and release are wrapped separately, so a failure in one does not skip the other; the
     * field is cleared either way.
     */
    private fun releaseLosslessLoudnessEnhancer() {
        losslessLoudnessEnhancer?.let { enhancer ->
            runCatching { enhancer.setEnabled(false) }
            runCatching { enhancer.release() }
        }
        losslessLoudnessEnhancer = null
    }

    /**
     * Called from refreshPosition, seeks and every state change, and diagnostics sampling runs
     * here with its own rate limit. Position is moved back by the sync offset and clamped at 0:
     * 1_200 ms with a 200 ms offset gives 1_000. Negative values such as an unset duration become
     * 0.
     */
    fun updatePosition() {
        val player = exo ?: return

        diagnostics?.sample(player, ::rangeCacheStats)

        _position.value = PositionInfo(
            (player.currentPosition - audioPolicy.syncOffsetMs).coerceAtLeast(0),
            player.bufferedPosition.coerceAtLeast(0),
            player.duration.coerceAtLeast(0),
        )
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // BUFFERING maps to PREPARING and emits Buffering. READY maps to PLAYING or READY
            // depending on playWhenReady, and unknown states keep the current value.
            _playbackState.value = when (state) {
                Player.STATE_IDLE -> PlayerState.IDLE
                Player.STATE_BUFFERING -> { _events.tryEmit(PlayerEvent.Buffering); PlayerState.PREPARING }
                Player.STATE_READY -> run {
                    // seek 시작부터 준비 완료까지 걸린 시간을 기록한다.
                    if (seekStartedAtMs > 0L) {
                        Log.d(
                            "MaruPlaybackTiming",
                            "seekReady targetMs=${seekTargetMs} elapsedMs=${SystemClock.elapsedRealtime() - seekStartedAtMs}",
                        )
                        seekStartedAtMs = 0L
                    }
                    if (exo?.playWhenReady == true) PlayerState.PLAYING else PlayerState.READY
                }
                Player.STATE_ENDED -> PlayerState.ENDED
                else -> _playbackState.value
            }
            updatePosition()
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Each transition into playing triggers a credential preflight.
            if (isPlaying) preflightCloudCredentials()
            // Stopping while ready is a pause; ENDED and PREPARING set by the state callback stay.
            _playbackState.value = when {
                isPlaying -> PlayerState.PLAYING
                exo?.playbackState == Player.STATE_READY -> PlayerState.PAUSED
                else -> _playbackState.value
            }
        }
        // Repeated ids are ignored. The enhancer was built for the old session id, so it is
        // released before the new id is checked.
        override fun onAudioSessionIdChanged(newAudioSessionId: Int) {
            if (audioSessionId == newAudioSessionId) return
            audioSessionId = newAudioSessionId
            releaseLosslessLoudnessEnhancer()
            updateLosslessLoudnessCompensation()
        }
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // seek 시 만료될 URL의 자격 증명을 미리 갱신한다.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) preflightCloudCredentials()
            // seekTo를 거치지 않은 seek도 시작 시점을 기록한다.
            if (reason == Player.DISCONTINUITY_REASON_SEEK && seekStartedAtMs == 0L) {
                markSeek(newPosition.positionMs)
            }
        }
        // Handled in priority order, each retry at most once per item. Credential failures end in
        // an error event with no retry. Next comes one FFmpeg audio retry, then one retry without
        // sideloaded subtitles, and otherwise a generic error event.
        override fun onPlayerError(error: PlaybackException) {
            // Walks the whole cause chain. An HTTP failure counts as a credential failure when the
            // router has credentials for its URI.
            val isCloudCredentialFailure = generateSequence<Throwable>(error) { it.cause }.any { failure ->
                failure is CloudCredentialException ||
                    (failure is HttpDataSource.HttpDataSourceException && originRouter.credentialsFor(failure.dataSpec.uri.toString()) != null)
            }
            if (isCloudCredentialFailure) {
                Log.e("MaruPlayer", "Cloud media request failed; code=${error.errorCode}")
                _events.tryEmit(PlayerEvent.Error("클라우드 영상을 불러올 수 없습니다. 영상을 다시 열어 주세요."))
                return
            }
            Log.e("MaruPlayer", "onPlayerError code=${error.errorCode} name=${error.errorCodeName} cause=${error.cause}", error)

            val failedAudioMime = (error as? ExoPlaybackException)?.rendererFormat?.sampleMimeType
            // Skipped in passthrough, where extension renderers are off. Forcing the MIME makes
            // codecSelector return no MediaCodec decoders for it, so FFmpeg decodes it after the
            // re-prepare.
            if (!ffmpegAudioRetryApplied && audioPolicy.mode != TvAudioMode.PASSTHROUGH &&
                !failedAudioMime.isNullOrBlank() &&
                MimeTypes.isAudio(failedAudioMime) &&
                FfmpegLibrary.isAvailable() &&
                FfmpegLibrary.supportsFormat(failedAudioMime)
            ) {
                ffmpegAudioRetryApplied = true
                forcedFfmpegAudioMime = failedAudioMime
                // If the player or spec is gone, the flag stays set and handling falls through to
                // the subtitle retry and error paths.
                val player = exo
                val spec = currentSpec
                if (player != null && spec != null) {
                    // Resumes at the last published position, or at the spec's start when nothing
                    // above 0 has been published; playing at 42_000 ms resumes there.
                    val resumePositionMs = _position.value.positionMs.takeIf { it > 0 } ?: spec.startPositionMs
                    Log.w("MaruPlayer", "Retrying audio with FFmpeg mime=$failedAudioMime")
                    bindOrigin(spec)
                    player.setMediaItem(buildMediaItem(spec, includeSubtitles = true))
                    player.prepare()
                    if (resumePositionMs > 0L) player.seekTo(resumePositionMs)
                    return
                }
            }

            // 디코더 실패가 아니면서 사이드로드 자막이 있고 아직 재시도 안 한 경우, 자막 없이 자동 재시도.
            if (exo != null && currentSpec != null && hasSideloadSubs && !recoveredFromSubtitleError) {
                // Decoder failures skip this retry and go straight to the error event.
                if (!error.isDecoderFailure()) {
                    recoveredFromSubtitleError = true
                    val player = exo!!
                    val spec = currentSpec!!
                    val resumePositionMs = _position.value.positionMs.takeIf { it > 0 } ?: spec.startPositionMs
                    bindOrigin(spec)
                    player.setMediaItem(buildMediaItem(spec, includeSubtitles = false))
                    player.prepare()
                    if (resumePositionMs > 0L) player.seekTo(resumePositionMs)
                    return
                }
            }
            _events.tryEmit(PlayerEvent.Error(error.errorCodeName, playbackErrorMessage(error)))
        }
        override fun onRenderedFirstFrame() {
            _events.tryEmit(PlayerEvent.RenderedFirstFrame)
        }
        override fun onTracksChanged(newTracks: Tracks) {
            val info = buildTrackInfo(newTracks)
            _tracks.value = info

            val activeText = newTracks.groups.mapIndexedNotNull { gi, group ->
                if (group.type != C.TRACK_TYPE_TEXT) return@mapIndexedNotNull null
                (0 until group.mediaTrackGroup.length).mapNotNull { ti ->
                    if (!group.isTrackSelected(ti)) return@mapNotNull null
                    val f = group.getTrackFormat(ti)
                    "g$gi/t$ti:${f.sampleMimeType}/${f.codecs}/${f.language}/${f.id}"
                }.joinToString()
            }.joinToString(" ")
            Log.d(
                "MaruTrackSelection",
                "textCount=${info.subtitle.size} selected=${activeText.ifBlank { "none" }}",
            )

            // Preferences are applied once per item, on the first track change after prepare, even
            // when no track matches. The override then causes another track change, which runs
            // with the flags already set.
            val spec = currentSpec
            val preferredAudio = spec?.preferredAudioLang
            if (!preferredAudioApplied && !preferredAudio.isNullOrBlank()) {
                val track = info.audio.firstOrNull { languagesMatch(it.lang, preferredAudio) }
                preferredAudioApplied = true
                if (track != null && !track.selected) applyOverride(C.TRACK_TYPE_AUDIO, track.playerTrackId)
            }

            val preferredSubtitle = spec?.preferredSubtitleLang
            if (!preferredSubtitleApplied && !preferredSubtitle.isNullOrBlank()) {
                val track = info.subtitle.firstOrNull { languagesMatch(it.lang, preferredSubtitle) }
                preferredSubtitleApplied = true
                if (track != null && !track.selected) applyOverride(C.TRACK_TYPE_TEXT, track.playerTrackId)
            }

            // 선택된 오디오 트랙이 없으면 첫 오디오 트랙을 선택한다.
            if (!audioFallbackApplied && (preferredAudio.isNullOrBlank() || preferredAudioApplied) && info.audio.isNotEmpty()) {
                // The flag is set only when a fallback is applied, so each later change checks
                // again until some audio track is selected.
                if (info.audio.none { it.selected }) {
                    audioFallbackApplied = true
                    info.audio.first().let { applyOverride(C.TRACK_TYPE_AUDIO, it.playerTrackId) }
                }
            }

            // Emitted on every track change, including those caused by the overrides above.
            _events.tryEmit(PlayerEvent.TrackChanged("tracks"))
        }
    }

    private companion object {
        /**
         * Target gain in millibels: 600 mB is 6 dB.
         */
        const val LOSSLESS_DOWNMIX_GAIN_MB = 600

        /**
         * Only these formats get compensation.
         */
        val LOSSLESS_AUDIO_MIME_TYPES = setOf(
            MimeTypes.AUDIO_TRUEHD,
            MimeTypes.AUDIO_DTS_HD,
            MimeTypes.AUDIO_ALAC,
            MimeTypes.AUDIO_FLAC,
        )
    }
}

/**
 * Ranks a subtitle track by MIME type and whether it is external; image formats rank 20.
 */
fun subtitlePreferenceRank(
    mimeType: String?,
    external: Boolean,
): Int {
    // A lower rank sorts first in buildTrackInfo. MIME types are compared in lowercase, and a null
    // MIME becomes empty and ranks as other text: 2 when embedded, 3 when external.
    val mime = mimeType?.lowercase(Locale.ROOT).orEmpty()
    val isImage = mime in setOf(MimeTypes.APPLICATION_PGS, MimeTypes.APPLICATION_VOBSUB, "application/x-dvd-subtitle", MimeTypes.APPLICATION_DVBSUBS)
    if (isImage) return 20
    if (mime == MimeTypes.APPLICATION_SUBRIP && external) return 1 // external SubRip
    return when {
        mime == MimeTypes.APPLICATION_SUBRIP -> 0 // embedded SubRip
        !external -> 2 // other embedded
        else -> 3 // other external
    }
}
