/*
 * Declares the Retrofit endpoints for watch progress: reading the continue-watching list, fetching
 * and saving progress, setting a watch state and removing an entry. Reads and writes of progress
 * share the playback/progress path, split by GET and POST.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.ContinueWatchingResponse
import com.evnomex.client.core.model.OkResponse
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.model.ProgressListResponse
import com.evnomex.client.core.model.ProgressRequest
import com.evnomex.client.core.model.WatchStateRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ProgressApi {
    /**
     * limit defaults to 30, so it is always sent unless the caller passes another value.
     */
    @GET("continue-watching")
    suspend fun continueWatching(@Query("limit") limit: Int = 30): ContinueWatchingResponse

    /**
     * itemIds is sent as one query string; any joining of several ids is left to the caller.
     */
    @GET("playback/progress")
    suspend fun getProgress(
        @Query("item_ids") itemIds: String,
        @Query("library_view_id") libraryViewId: Long? = null,
    ): ProgressListResponse

    @POST("playback/progress")
    suspend fun saveProgress(@Body body: ProgressRequest): ProgressDto

    @PUT("continue-watching/{metadata_item_id}/watch-state")
    suspend fun setWatchState(
        @Path("metadata_item_id") metadataItemId: Long,
        @Body body: WatchStateRequest,
    ): OkResponse

    @DELETE("continue-watching/{metadata_item_id}")
    suspend fun removeContinueWatching(@Path("metadata_item_id") metadataItemId: Long): OkResponse
}
