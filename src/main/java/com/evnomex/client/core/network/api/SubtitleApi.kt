/*
 * Declares one Retrofit endpoint that lists subtitle tracks for a media part. It takes the same
 * optional context query values as the playback calls, and each is left out when null.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.SubtitleTrack
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface SubtitleApi {
    @GET("subtitles/{part_id}")
    suspend fun tracks(
        @Path("part_id") partId: Long,
        @Query("playback_context_token") playbackContextToken: String? = null,
        @Query("library_view_id") libraryViewId: Long? = null,
        @Query("view_item_id") viewItemId: Long? = null,
    ): List<SubtitleTrack>
}
