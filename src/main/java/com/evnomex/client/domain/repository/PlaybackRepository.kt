/*
 * Declares the playback contract: version and decision lookups, failure reports, ticket issuance,
 * stream, subtitle and transcode URL builders, opening and closing HLS sessions, and cloud direct
 * URLs. Every method is a suspend function whose result comes wrapped in Outcome, so callers must
 * branch on success or error. The issue*Ticket methods return a String, which is the same type the
 * URL builders and createHlsPlaylistUrl take as their nullable ticket. Every method also accepts
 * an optional federatedId that defaults to null.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.CloudDirectRefreshRequest
import com.evnomex.client.core.model.CloudDirectUrlResponse
import com.evnomex.client.core.model.DecisionRequest
import com.evnomex.client.core.model.DecisionResponse
import com.evnomex.client.core.model.HlsPlayback
import com.evnomex.client.core.model.PlaybackReportRequest
import com.evnomex.client.core.model.PlaybackVersionsResponse
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.Outcome

interface PlaybackRepository {
    /**
     * versions and decision take the same DecisionRequest type, so one request object can feed
     * both calls.
     */
    suspend fun versions(request: DecisionRequest, federatedId: String? = null): Outcome<PlaybackVersionsResponse>
    suspend fun decision(request: DecisionRequest, federatedId: String? = null): Outcome<DecisionResponse>
    suspend fun reportFailure(request: PlaybackReportRequest, federatedId: String? = null): Outcome<Unit>
    /**
     * Only partId, ticket and mode have no default. startMs starts at 0 and the remaining options
     * default to null or false, so callers name just what they change.
     */
    suspend fun createHlsPlaylistUrl(partId: Long, ticket: String?, mode: String?, startMs: Long = 0, maxHeight: Int? = null, federatedId: String? = null, audioStreamIndex: Int? = null, subtitleId: Long? = null, subtitleDefault: Boolean = false, clientSessionId: String? = null): Outcome<HlsPlayback>
    suspend fun closeHlsSession(sessionId: String, ticket: String?, federatedId: String? = null): Outcome<Unit>
    suspend fun buildStreamUrl(partId: Long, ticket: String?, federatedId: String? = null): Outcome<String>
    suspend fun buildRawSubtitleUrl(subtitleId: Long, ticket: String?, federatedId: String? = null): Outcome<String>
    suspend fun buildVttUrl(subtitleId: Long, ticket: String?, federatedId: String? = null, startMs: Long = 0): Outcome<String>
    /**
     * Unlike buildTranscodeUrl, this method requires bitrateKbps and gives it no default.
     */
    suspend fun buildMusicTranscodeUrl(partId: Long, ticket: String?, bitrateKbps: Int, federatedId: String? = null): Outcome<String>
    suspend fun buildTranscodeUrl(partId: Long, ticket: String?, mode: String?, startMs: Long = 0, maxHeight: Int? = null, federatedId: String? = null, audioStreamIndex: Int? = null): Outcome<String>
    suspend fun issueMusicTranscodeTicket(partId: Long, federatedId: String? = null, libraryViewId: Long? = null, viewItemId: Long? = null): Outcome<String>
    suspend fun issueTicket(partId: Long, federatedId: String? = null, playbackContextToken: String? = null, libraryViewId: Long? = null, viewItemId: Long? = null): Outcome<String>
    suspend fun issueTranscodeTicket(partId: Long, mode: String, federatedId: String? = null, playbackContextToken: String? = null, libraryViewId: Long? = null, viewItemId: Long? = null): Outcome<String>
    suspend fun preparePreviewPart(partId: Long, federatedId: String? = null, libraryViewId: Long? = null, viewItemId: Long? = null): Outcome<Boolean>
    suspend fun cloudDirectUrl(partId: Long, federatedId: String? = null, playbackContextToken: String? = null, libraryViewId: Long? = null, viewItemId: Long? = null): Outcome<CloudDirectUrlResponse>
    /**
     * This is the only member with a body. An implementation that does not override it returns
     * Err(AppError.NotFoundOrMissing), so callers must expect that error from a refresh.
     */
    suspend fun refreshCloudDirect(
        partId: Long,
        request: CloudDirectRefreshRequest,
        federatedId: String? = null
    ): Outcome<CloudDirectUrlResponse> = Outcome.Err(AppError.NotFoundOrMissing)
}
