/*
 * Declares the Retrofit endpoints a player uses to pick and start playback of a media part.
 * decision and versions post the same DecisionRequest body. A part is then reached through a
 * cloud-direct URL, a preview preparation, a transcode ticket or an HLS session. createHlsSession
 * and closeHlsSession both take a ticket query value, and report sends progress. Each suspend call
 * returns the decoded body and throws on a non-2xx status.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.CloudDirectRefreshRequest
import com.evnomex.client.core.model.CloudDirectUrlResponse
import com.evnomex.client.core.model.DecisionRequest
import com.evnomex.client.core.model.DecisionResponse
import com.evnomex.client.core.model.HlsSessionResponse
import com.evnomex.client.core.model.PlaybackReportRequest
import com.evnomex.client.core.model.PlaybackReportResponse
import com.evnomex.client.core.model.PlaybackVersionsResponse
import com.evnomex.client.core.model.PreviewPreparationResponse
import com.evnomex.client.core.model.TranscodeTicketResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PlaybackDecisionApi {
    @POST("playback/decision")
    suspend fun decision(@Body body: DecisionRequest): DecisionResponse

    @POST("playback/versions")
    suspend fun versions(@Body body: DecisionRequest): PlaybackVersionsResponse

    /**
     * The three optional query values are left out of the URL when null, so a call with only
     * partId sends a POST with no body.
     */
    @POST("playback/cloud-direct/{part_id}")
    suspend fun cloudDirect(
        @Path("part_id") partId: Long,
        @Query("playback_context_token") playbackContextToken: String? = null,
        @Query("library_view_id") libraryViewId: Long? = null,
        @Query("view_item_id") viewItemId: Long? = null,
    ): CloudDirectUrlResponse

    /**
     * Unlike cloudDirect, refresh carries its context in a CloudDirectRefreshRequest body instead
     * of query values, yet returns the same response type.
     */
    @POST("playback/cloud-direct/{part_id}/refresh")
    suspend fun refreshCloudDirect(
        @Path("part_id") partId: Long,
        @Body request: CloudDirectRefreshRequest,
    ): CloudDirectUrlResponse

    @POST("playback/preview-part/{part_id}")
    suspend fun preparePreviewPart(
        @Path("part_id") partId: Long,
        @Query("library_view_id") libraryViewId: Long? = null,
        @Query("view_item_id") viewItemId: Long? = null,
    ): PreviewPreparationResponse

    /**
     * mode is the only required query value here; the string is sent as given, and this interface
     * does not check its allowed values.
     */
    @POST("playback/transcode-ticket/{part_id}")
    suspend fun transcodeTicket(
        @Path("part_id") partId: Long,
        @Query("mode") mode: String,
        @Query("playback_context_token") playbackContextToken: String? = null,
        @Query("library_view_id") libraryViewId: Long? = null,
        @Query("view_item_id") viewItemId: Long? = null,
    ): TranscodeTicketResponse

    /**
     * start_ms and subtitle_default have non-null defaults, so they are always sent, as 0 and
     * false when unset. ticket and mode have no default and must always be passed; Retrofit omits
     * them from the query when null.
     */
    @POST("transcode/{part_id}/hls")
    suspend fun createHlsSession(
        @Path("part_id") partId: Long,
        @Query("mode") mode: String?,
        @Query("start_ms") startMs: Long = 0L,
        @Query("max_height") maxHeight: Int? = null,
        @Query("audio_stream_index") audioStreamIndex: Int? = null,
        @Query("subtitle_id") subtitleId: Long? = null,
        @Query("subtitle_default") subtitleDefault: Boolean = false,
        @Query("client_session_id") clientSessionId: String? = null,
        @Query("ticket") ticket: String?,
    ): HlsSessionResponse

    @POST("playback/report")
    suspend fun report(@Body body: PlaybackReportRequest): PlaybackReportResponse

    /**
     * The return type is Unit, so any response body is discarded; a null ticket drops the ticket
     * parameter from the DELETE URL.
     */
    @DELETE("transcode/hls/{session_id}")
    suspend fun closeHlsSession(@Path("session_id") sessionId: String, @Query("ticket") ticket: String?)
}
