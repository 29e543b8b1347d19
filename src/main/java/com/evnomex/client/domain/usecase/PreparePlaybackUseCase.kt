/*
 * Turns a server playback decision into a PlaybackSpec by chaining PlaybackRepository and
 * SubtitleRepository calls that each return an Outcome. An Err from the decision, ticket or URL
 * steps is returned at once, and no later step runs. Only the subtitle track list may fail without
 * stopping playback. The three constructor lambdas are called on every request, so the client
 * profile, platform type and device id take their values at call time. previewDecision reuses the
 * same request builder but stops after the decision.
 */
package com.evnomex.client.domain.usecase

import androidx.media3.common.MimeTypes
import com.evnomex.client.core.model.ClientProfilePayload
import com.evnomex.client.core.model.DecisionRequest
import com.evnomex.client.core.model.DecisionResponse
import com.evnomex.client.core.model.PlaybackSpec
import com.evnomex.client.core.model.SideloadSub
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.domain.repository.PlaybackRepository
import com.evnomex.client.domain.repository.SubtitleRepository

/**
 * 재생 결정(decision)을 받아 플레이어가 바로 열 수 있는 [PlaybackSpec]을 만든다.
 *
 * Direct play gets a stream ticket and the stream URL. A transcode gets a transcode ticket, then an
 * HLS session when the caller accepts HLS, else the progressive transcode URL. Transcoded streams
 * start at the requested position on the server, so the spec carries that position as its offset
 * and every seek re-prepares (seekByRestart).
 */
class PreparePlaybackUseCase(
    private val playbackRepository: PlaybackRepository,
    private val subtitleRepository: SubtitleRepository,
    private val clientProfile: () -> ClientProfilePayload,
    private val platformType: () -> String,
    private val deviceId: () -> String,
) {
    /**
     * Start position differs by path. In direct play the player seeks to startMs itself. In a
     * transcode the server begins there, so the player starts at 0 and the offset holds the start.
     * For example, an explicit start of 90000 transcoded gives offset 90000 and player start 0.
     * When startMsExplicit is false, startPositionMs is ignored whatever its value.
     */
    suspend fun prepare(
        partId: Long,
        title: String?,
        startPositionMs: Long,
        federatedId: String?,
        preferredAudioLang: String?,
        preferredSubtitleLang: String?,
        preferredSubtitleMode: String,
        metadataItemId: Long?,
        libraryViewId: Long?,
        viewItemId: Long?,
        startMsExplicit: Boolean,
        canAcceptRawSubtitle: Boolean,
        canAcceptHls: Boolean,
        forceTranscode: Boolean = false,
        maxHeight: Int? = null,
        playbackClientSessionId: String? = null,
    ): Outcome<PlaybackSpec> {
        // "manual" leaves subtitles to the viewer and "off" turns them off, so neither asks for a
        // subtitle language or a default subtitle.
        val subtitleLang = preferredSubtitleLang?.takeIf {
            // Blank languages count as none. For example, "ko" with mode "manual" yields null, the
            // same as "" with any mode.
            it.isNotBlank() && preferredSubtitleMode != "manual" && preferredSubtitleMode != "off"
        }
        // A blank audio language becomes null, so the decision request carries no audio
        // preference.
        val audioLang = preferredAudioLang?.takeIf { it.isNotBlank() }
        // maxHeight goes into the request as maxVideoHeight and later also caps the transcode
        // height.
        val request = decisionRequest(partId, metadataItemId, libraryViewId, viewItemId, audioLang, subtitleLang, maxHeight)
        val decision = when (val result = playbackRepository.decision(request, federatedId)) {
            is Outcome.Ok -> result.value
            is Outcome.Err -> return result
        }
        // The server's reason text is preferred; the fixed message is used only when the reason is
        // null.
        if (decision.isUnplayable) {
            return Outcome.Err(AppError.ServerMessage(decision.reasonText ?: "이 기기에서 재생할 수 있는 버전이 없습니다."))
        }
        // A decision computed for another library view or view item is not used.
        if (!decisionMatchesRequestedView(libraryViewId, viewItemId, decision.libraryViewId, decision.viewItemId)) {
            return Outcome.Err(AppError.ServerMessage("요청한 보관함과 다른 재생 결정을 받았습니다."))
        }
        // A playable decision that has no selected version is reported as not found.
        val selected = decision.selected ?: return Outcome.Err(AppError.NotFoundOrMissing)
        // The server may choose a part other than partId. Every ticket, URL and subtitle call
        // after this point uses the selected part.
        val selectedPartId = selected.partId
        // The context token goes to every ticket and subtitle call and is also stored in the spec.
        val contextToken = decision.playbackContextToken
        // Ids echoed by the decision win over the requested ones. These resolved ids are what
        // tickets, subtitle lookups and the spec receive.
        val viewId = decision.libraryViewId ?: libraryViewId
        val itemViewId = decision.viewItemId ?: viewItemId
        // Only an explicit start is honoured; any other start plays from the beginning.
        val startMs = if (startMsExplicit) startPositionMs.coerceAtLeast(0L) else 0L
        val transcode = decision.transcode
        // forceTranscode takes the transcode path even when the decision has no transcode block.
        // Mode then falls back to "video" and the height to maxHeight alone.
        val transcoded = transcode != null || forceTranscode

        // streamUrl and streamTicket are assigned on every branch before the subtitle step reads
        // them.
        var streamUrl: String
        var streamTicket: String?
        var hlsSessionId: String? = null
        var hlsSessionTicket: String? = null
        var mimeType: String? = null
        if (!transcoded) {
            // A ticket that comes with the decision saves a round trip. Otherwise one is issued
            // for the selected part with the resolved view ids.
            streamTicket = decision.streamTicket
                ?: when (val r = playbackRepository.issueTicket(selectedPartId, federatedId, contextToken, viewId, itemViewId)) {
                    is Outcome.Ok -> r.value
                    is Outcome.Err -> return r
                }
            streamUrl = when (val r = playbackRepository.buildStreamUrl(selectedPartId, streamTicket, federatedId)) {
                is Outcome.Ok -> r.value
                is Outcome.Err -> return r
            }
        } else {
            // The transcode mode is also passed to the ticket and URL builders, so all of them
            // agree.
            val mode = transcode?.mode ?: "video"
            val ticket = when (val r = playbackRepository.issueTranscodeTicket(selectedPartId, mode, federatedId, contextToken, viewId, itemViewId)) {
                is Outcome.Ok -> r.value
                is Outcome.Err -> return r
            }
            // An explicit maxHeight from the caller overrides the height the transcode block
            // suggests.
            val height = maxHeight ?: transcode?.maxHeight
            // The HLS path keeps the session id and the transcode ticket in the spec next to the
            // playlist URL.
            if (canAcceptHls) {
                val hls = when (
                    val r = playbackRepository.createHlsPlaylistUrl(
                        selectedPartId, ticket, mode, startMs, height, federatedId,
                        audioStreamIndex = transcode?.audioStreamIndex,
                        clientSessionId = playbackClientSessionId,
                    )
                ) {
                    is Outcome.Ok -> r.value
                    is Outcome.Err -> return r
                }
                streamUrl = hls.url
                hlsSessionId = hls.sessionId
                hlsSessionTicket = ticket
                // The M3U8 type is set only for HLS. Direct play and progressive transcode leave
                // mimeType null.
                mimeType = MimeTypes.APPLICATION_M3U8
            } else {
                // Progressive transcode uses the same ticket, mode, start, height and audio stream
                // index, but creates no HLS session.
                streamUrl = when (val r = playbackRepository.buildTranscodeUrl(selectedPartId, ticket, mode, startMs, height, federatedId, transcode?.audioStreamIndex)) {
                    is Outcome.Ok -> r.value
                    is Outcome.Err -> return r
                }
            }
            // Subtitle URLs take a stream ticket when the decision carries one.
            streamTicket = decision.streamTicket ?: ticket
        }
        // A transcoded stream's position 0 is startMs into the title, so startMs becomes the
        // offset; direct play has none.
        val offsetMs = if (transcoded) startMs else 0L
        // Subtitle tracks are listed with the same resolved part, token and view ids as the
        // stream.
        val tracks = when (val r = subtitleRepository.tracks(selectedPartId, federatedId, contextToken, viewId, itemViewId)) {
            is Outcome.Ok -> r.value
            // Subtitles are optional: playback goes on without them.
            is Outcome.Err -> emptyList()
        }
        // Embedded text tracks reach the player inside a direct-play container; a transcode drops
        // them, so there every playable track is side-loaded.
        val sideloadTracks = tracks.filter { it.playable && (transcoded || it.source != "embedded") }
        // Sized for the filtered tracks. Tracks whose URL cannot be built are left out below.
        val sideload = ArrayList<SideloadSub>(sideloadTracks.size)
        for ((i, track) in sideloadTracks.withIndex()) {
            // Raw files carry their own timing, so they are used only without an offset.
            val rawMime = rawSubtitleMime(track.format).takeIf { canAcceptRawSubtitle && offsetMs == 0L }
            // A raw format gets a direct URL and keeps its own MIME type. Every other format gets
            // a VTT URL that receives offsetMs, so cues can line up with a stream that starts at
            // the offset.
            val url = if (rawMime != null) {
                playbackRepository.buildRawSubtitleUrl(track.id, streamTicket, federatedId)
            } else {
                playbackRepository.buildVttUrl(track.id, streamTicket, federatedId, offsetMs)
            }
            // A track whose URL build returns Err is skipped without failing playback.
            val value = (url as? Outcome.Ok)?.value ?: continue
            // The label falls back from the track label to the language code to a 1-based number.
            // For example, the third filtered track with neither shows "자막 3".
            val label = track.label?.takeIf { it.isNotBlank() } ?: track.langCode?.takeIf { it.isNotBlank() } ?: "자막 ${i + 1}"
            // The MIME type is the raw one when it applied; otherwise it is VTT, matching the URL
            // built above.
            sideload += SideloadSub(value, track.langCode, label, rawMime ?: MimeTypes.TEXT_VTT)
        }
        // The decision's subtitle becomes the default only when a subtitle language survived the
        // mode check, so "manual" and "off" start without one.
        val chosenSubtitleId = decision.subtitle?.id?.takeIf { subtitleLang != null }
        // The default is that track's position among sideloadTracks. It is null when the track is
        // absent, because indexOfFirst's -1 fails the indices check.
        val defaultSubtitleIndex = chosenSubtitleId
            ?.let { id -> sideloadTracks.indexOfFirst { it.id == id } }
            ?.takeIf { it in sideload.indices }
        // knownDurationMs converts seconds to milliseconds, so 5400.5 becomes 5400500.
        // seekByRestart mirrors transcoded, which makes every seek in a transcode re-prepare.
        return Outcome.Ok(
            PlaybackSpec(
                streamUrl = streamUrl,
                sideloadSubtitles = sideload,
                startPositionMs = if (transcoded) 0L else startMs,
                preferSoftwareDecode = decision.clientPlaybackHints?.preferSoftwareDecode == true,
                title = title,
                preferredAudioLang = audioLang,
                preferredSubtitleLang = subtitleLang,
                defaultSubtitleIndex = defaultSubtitleIndex,
                selectedPartId = selectedPartId,
                decisionMode = decision.decision,
                positionOffsetMs = offsetMs,
                knownDurationMs = selected.durationSec?.let { (it * 1000).toLong() },
                seekByRestart = transcoded,
                streamMimeType = mimeType,
                hlsSessionId = hlsSessionId,
                hlsSessionTicket = hlsSessionTicket,
                cloudDirectPending = decision.cloudDirect?.available == true,
                playbackContextToken = contextToken,
                libraryViewId = viewId,
                viewItemId = itemViewId,
                playbackInfo = decision.playbackInfo,
                availableVideoHeights = decision.availableVideoHeights,
            ),
        )
    }

    /** 상세 화면 배지용 재생 결정만 미리 받는다. 티켓은 발급하지 않는다. */
    suspend fun previewDecision(
        partId: Long,
        metadataItemId: Long,
        source: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
        audioLang: String?,
        subtitleLang: String?,
    ): Outcome<DecisionResponse> = playbackRepository.decision(
        decisionRequest(
            partId, metadataItemId, libraryViewId, viewItemId,
            audioLang?.takeIf { it.isNotBlank() }, subtitleLang?.takeIf { it.isNotBlank() }, null,
        ),
        source,
    )

    /**
     * Shared by prepare and previewDecision. It copies the injected client profile with the chosen
     * languages, fills platform and device id from the lambdas at call time, and always sends
     * clientApp "android".
     */
    private fun decisionRequest(
        partId: Long,
        metadataItemId: Long?,
        libraryViewId: Long?,
        viewItemId: Long?,
        audioLang: String?,
        subtitleLang: String?,
        maxHeight: Int?,
    ) = DecisionRequest(
        metadataItemId = metadataItemId,
        partId = partId,
        libraryViewId = libraryViewId,
        viewItemId = viewItemId,
        platform = platformType(),
        clientApp = "android",
        deviceId = deviceId(),
        clientProfile = clientProfile().copy(subtitleLang = subtitleLang, audioLang = audioLang),
        maxVideoHeight = maxHeight,
    )

    /** MIME type of a subtitle format the player parses itself; null for the rest (sent as VTT). */
    private fun rawSubtitleMime(format: String?): String? = when (format?.lowercase()) {
        "srt", "subrip" -> MimeTypes.APPLICATION_SUBRIP
        "ass", "ssa" -> MimeTypes.TEXT_SSA
        "vtt", "webvtt" -> MimeTypes.TEXT_VTT
        else -> null
    }
}
