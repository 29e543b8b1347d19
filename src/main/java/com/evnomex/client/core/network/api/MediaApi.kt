/*
 * Retrofit suspend call that asks the server for a stream ticket for one media part.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.StreamTicket

import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Issues a stream ticket for a media part. */
interface MediaApi {
    /**
     * Retrofit omits null query values, so a bare call sends only the part id.
     */
    @POST("stream-ticket/{part_id}")
    suspend fun issueTicket(
        @Path("part_id") partId: Long,
        @Query("playback_context_token") playbackContextToken: String? = null,
        @Query("library_view_id") libraryViewId: Long? = null,
        @Query("view_item_id") viewItemId: Long? = null,
    ): StreamTicket
}
