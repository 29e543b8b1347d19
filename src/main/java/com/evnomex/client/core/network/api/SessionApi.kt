/*
 * Declares the Retrofit endpoints for listing login sessions and for deleting one by numeric id or
 * deleting the current one.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.OkResponse
import com.evnomex.client.core.model.SessionListResponse
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path

interface SessionApi {
    @GET("auth/sessions")
    suspend fun sessions(): SessionListResponse

    @DELETE("auth/sessions/{session_id}")
    suspend fun deleteSession(@Path("session_id") sessionId: Long): OkResponse

    /**
     * Uses the fixed current segment instead of an id, so no session id is needed to delete the
     * current one.
     */
    @DELETE("auth/sessions/current")
    suspend fun deleteCurrent(): OkResponse
}
