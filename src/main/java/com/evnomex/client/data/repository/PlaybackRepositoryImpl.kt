/*
 * Each call first resolves a library through the router, then either builds a URL from that
 * library's bundle URL builder or calls its media or playback API and wraps the reply in an
 * Outcome. Most network calls share one shape: a router error is returned unchanged, cancellation
 * is rethrown, and any other throwable becomes an Err through toAppError. The direct-stream ticket
 * response is stored in the ticket manager under its part id before only the ticket string is
 * returned, and callers pass that string into the URL builders. HLS playback needs two steps:
 * create a session on the server, then turn its playlist path into a URL with the same ticket,
 * keeping the session id for closeHlsSession. A cloud-direct refresh is retried once on an expired
 * token, but only for a remote library.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.model.CloudDirectRefreshRequest
import com.evnomex.client.core.model.CloudDirectUrlResponse
import com.evnomex.client.core.model.DecisionRequest
import com.evnomex.client.core.model.DecisionResponse
import com.evnomex.client.core.model.HlsPlayback
import com.evnomex.client.core.model.PlaybackReportRequest
import com.evnomex.client.core.model.PlaybackVersionsResponse
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.cloudRefreshCall
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playback.TicketManager
import com.evnomex.client.domain.repository.PlaybackRepository

import java.util.concurrent.CancellationException

/**
 * Holds no mutable state of its own; the router picks the library per call from federatedId, and
 * ticketManager is the only place where a result outlives the call.
 */
class PlaybackRepositoryImpl(
    private val router: LibraryRouter,
    private val ticketManager: TicketManager,
) : PlaybackRepository {
    override suspend fun issueTicket(
        partId: Long,
        federatedId: String?,
        playbackContextToken: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
    ): Outcome<String> {
        // resolve runs on every call and nothing is cached here, so each request uses whichever
        // library federatedId maps to at that moment.
        val result = when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.mediaApi.issueTicket(partId, playbackContextToken, libraryViewId, viewItemId),
                )
            } catch (e: CancellationException) {
                // Rethrowing before the Throwable catch keeps coroutine cancellation from being
                // turned into an Err; without this order a cancelled caller would get a failure
                // value instead of stopping.
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> return ctx
        }
        // The early return above means only the API call's outcome reaches here; on Ok the whole
        // response goes to ticketManager under partId, while the caller gets just the ticket
        // string.
        return when (result) {
            is Outcome.Ok -> {
                ticketManager.put(partId, result.value)
                Outcome.Ok(result.value.ticket)
            }
            is Outcome.Err -> result
        }
    }

    /**
     * The URL builders make no network call, so the only Err these builders return is a failed
     * resolve; a null ticket is passed through as is.
     */
    override suspend fun buildStreamUrl(partId: Long, ticket: String?, federatedId: String?): Outcome<String> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> Outcome.Ok(ctx.value.bundle.urlBuilder.streamUrl(partId, ticket))
            is Outcome.Err -> ctx
        }

    /**
     * Same shape as buildStreamUrl; startMs goes to the builder unchanged.
     */
    override suspend fun buildVttUrl(subtitleId: Long, ticket: String?, federatedId: String?, startMs: Long): Outcome<String> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> Outcome.Ok(ctx.value.bundle.urlBuilder.subtitleVttUrl(subtitleId, ticket, startMs))
            is Outcome.Err -> ctx
        }

    override suspend fun buildRawSubtitleUrl(subtitleId: Long, ticket: String?, federatedId: String?): Outcome<String> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> Outcome.Ok(ctx.value.bundle.urlBuilder.subtitleRawUrl(subtitleId, ticket))
            is Outcome.Err -> ctx
        }

    override suspend fun issueMusicTranscodeTicket(
        partId: Long,
        federatedId: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
    ): Outcome<String> {
        val result = when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> try {
                // The mode is fixed to "music" and no playbackContextToken is sent, and unlike
                // issueTicket the response is not stored in ticketManager.
                Outcome.Ok(
                    ctx.value.bundle.playbackApi.transcodeTicket(
                        partId,
                        "music",
                        libraryViewId = libraryViewId,
                        viewItemId = viewItemId,
                    ),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> return ctx
        }
        return when (result) {
            is Outcome.Ok -> Outcome.Ok(result.value.ticket)
            is Outcome.Err -> result
        }
    }

    /**
     * bitrateKbps is passed to the builder without any range check here.
     */
    override suspend fun buildMusicTranscodeUrl(
        partId: Long,
        ticket: String?,
        bitrateKbps: Int,
        federatedId: String?,
    ): Outcome<String> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> Outcome.Ok(ctx.value.bundle.urlBuilder.musicTranscodeUrl(partId, ticket, bitrateKbps))
            is Outcome.Err -> ctx
        }

    /**
     * decision and versions take the same DecisionRequest and differ only in the endpoint called
     * and the response type.
     */
    override suspend fun decision(request: DecisionRequest, federatedId: String?): Outcome<DecisionResponse> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> try {
                Outcome.Ok(ctx.value.bundle.playbackApi.decision(request))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> ctx
        }

    override suspend fun versions(
        request: DecisionRequest,
        federatedId: String?,
    ): Outcome<PlaybackVersionsResponse> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> try {
                Outcome.Ok(ctx.value.bundle.playbackApi.versions(request))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> ctx
        }

    override suspend fun preparePreviewPart(
        partId: Long,
        federatedId: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
    ): Outcome<Boolean> {
        // The response is reduced below to its previewAllowed flag; any other fields are dropped.
        val result = when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> try {
                Outcome.Ok(ctx.value.bundle.playbackApi.preparePreviewPart(partId, libraryViewId, viewItemId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> return ctx
        }
        return when (result) {
            is Outcome.Ok -> Outcome.Ok(result.value.previewAllowed)
            is Outcome.Err -> result
        }
    }

    override suspend fun refreshCloudDirect(
        partId: Long,
        request: CloudDirectRefreshRequest,
        federatedId: String?,
    ): Outcome<CloudDirectUrlResponse> {
        // send is a local function so that the retry repeats the full resolve and picks up the
        // dropped browse token; cloudRefreshCall, not the try/catch used elsewhere, turns this
        // call's failure into an Outcome.
        suspend fun send(): Outcome<CloudDirectUrlResponse> =
            when (val ctx = router.resolve(federatedId)) {
                is Outcome.Ok -> cloudRefreshCall {
                    ctx.value.bundle.playbackApi.refreshCloudDirect(partId, request)
                }
                is Outcome.Err -> ctx
            }

        val first = send()
        // A remote library with an expired token gets one retry after the browse token is dropped.
        if (first is Outcome.Err && first.error == AppError.TokenExpired) {
            // A null library, a non-remote library, or any error other than TokenExpired skips the
            // retry and returns the first result.
            val library = router.library(federatedId)
            if (library != null && library.remote) {
                router.invalidateBrowseToken(federatedId)
                // The second result is returned whatever it is, so at most two attempts are made.
                return send()
            }
        }
        return first
    }

    override suspend fun cloudDirectUrl(
        partId: Long,
        federatedId: String?,
        playbackContextToken: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
    ): Outcome<CloudDirectUrlResponse> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.playbackApi.cloudDirect(partId, playbackContextToken, libraryViewId, viewItemId),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> ctx
        }

    /**
     * The report call's return value is discarded; a call that does not throw becomes Ok(Unit).
     */
    override suspend fun reportFailure(request: PlaybackReportRequest, federatedId: String?): Outcome<Unit> {
        val result = when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> try {
                Outcome.Ok(ctx.value.bundle.playbackApi.report(request))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> return ctx
        }
        return when (result) {
            is Outcome.Ok -> Outcome.Ok(Unit)
            is Outcome.Err -> result
        }
    }

    /**
     * Unlike the music variant, the mode and playbackContextToken come from the caller, and the
     * ticket is not stored in ticketManager.
     */
    override suspend fun issueTranscodeTicket(
        partId: Long,
        mode: String,
        federatedId: String?,
        playbackContextToken: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
    ): Outcome<String> {
        val result = when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.playbackApi.transcodeTicket(
                        partId,
                        mode,
                        playbackContextToken,
                        libraryViewId,
                        viewItemId,
                    ),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> return ctx
        }
        return when (result) {
            is Outcome.Ok -> Outcome.Ok(result.value.ticket)
            is Outcome.Err -> result
        }
    }

    /**
     * mode, maxHeight and audioStreamIndex may be null and go to the builder unchanged.
     */
    override suspend fun buildTranscodeUrl(
        partId: Long,
        ticket: String?,
        mode: String?,
        startMs: Long,
        maxHeight: Int?,
        federatedId: String?,
        audioStreamIndex: Int?,
    ): Outcome<String> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> Outcome.Ok(
                ctx.value.bundle.urlBuilder.transcodeUrl(partId, ticket, mode, startMs, maxHeight, audioStreamIndex),
            )
            is Outcome.Err -> ctx
        }

    override suspend fun createHlsPlaylistUrl(
        partId: Long,
        ticket: String?,
        mode: String?,
        startMs: Long,
        maxHeight: Int?,
        federatedId: String?,
        audioStreamIndex: Int?,
        subtitleId: Long?,
        subtitleDefault: Boolean,
        clientSessionId: String?,
    ): Outcome<HlsPlayback> {
        // ctx is kept in a named val, not bound inside the when, because the Ok branch further
        // down needs ctx.value again to build the playlist URL; the return in the Err branch lets
        // the compiler treat ctx as Ok after this point.
        val ctx = router.resolve(federatedId)
        val result = when (ctx) {
            is Outcome.Ok -> try {
                Outcome.Ok(
                    ctx.value.bundle.playbackApi.createHlsSession(
                        partId = partId,
                        mode = mode,
                        startMs = startMs,
                        maxHeight = maxHeight,
                        audioStreamIndex = audioStreamIndex,
                        subtitleId = subtitleId,
                        subtitleDefault = subtitleDefault,
                        clientSessionId = clientSessionId,
                        ticket = ticket,
                    ),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> return ctx
        }
        return when (result) {
            is Outcome.Ok -> {
                val response = result.value
                // The server's playlist value is turned into a full URL with the same ticket used
                // to create the session; sessionId and subtitleIncluded are carried over from the
                // response unchanged.
                Outcome.Ok(
                    HlsPlayback(
                        ctx.value.bundle.urlBuilder.hlsPlaylistUrl(response.playlist, ticket),
                        response.sessionId,
                        response.subtitleIncluded,
                    ),
                )
            }
            is Outcome.Err -> result
        }
    }

    /**
     * The close call's result is not used; Ok(Unit) means only that the call did not throw.
     */
    override suspend fun closeHlsSession(sessionId: String, ticket: String?, federatedId: String?): Outcome<Unit> =
        when (val ctx = router.resolve(federatedId)) {
            is Outcome.Ok -> try {
                ctx.value.bundle.playbackApi.closeHlsSession(sessionId, ticket)
                Outcome.Ok(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Outcome.Err(e.toAppError())
            }
            is Outcome.Err -> ctx
        }
}
