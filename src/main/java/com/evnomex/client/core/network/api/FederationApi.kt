/*
 * Retrofit suspend calls that ask the current server to mint access tokens for a linked server
 * picked by its numeric id.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.BrowseTokenResponse
import com.evnomex.client.core.model.LiveTokenResponse

import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Tokens for live access and library browsing on a linked server. */
interface FederationApi {
    @POST("federation/servers/{server_id}/live-token")
    suspend fun liveToken(@Path("server_id") serverId: Long): LiveTokenResponse
    /**
     * The library view id travels as the library_id query parameter.
     */
    @POST("federation/servers/{server_id}/browse-token")
    suspend fun browseToken(
        @Path("server_id") serverId: Long,
        @Query("library_id") libraryViewId: Long,
    ): BrowseTokenResponse
}
