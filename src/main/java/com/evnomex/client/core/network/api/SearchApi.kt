/*
 * Declares the Retrofit endpoints for the main search, which returns a bare list of hits. It also
 * declares additional search, whose results are added by section key and item id.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.AdditionalSearchAddRequest
import com.evnomex.client.core.model.AdditionalSearchResponse
import com.evnomex.client.core.model.OkResponse
import com.evnomex.client.core.model.SearchHit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SearchApi {
    /**
     * Null limit, library_id and types are left out of the query; the libraryViewId argument is
     * sent under the name library_id.
     */
    @GET("search")
    suspend fun search(
        @Query("q") query: String,
        @Query("limit") limit: Int? = null,
        @Query("library_id") libraryViewId: Long? = null,
        @Query("types") types: String? = null,
    ): List<SearchHit>

    @GET("additional-search")
    suspend fun additionalSearch(@Query("q") query: String): AdditionalSearchResponse

    /**
     * Both path values are Strings that Retrofit percent-encodes, and the body goes with them in
     * the same POST.
     */
    @POST("additional-search/{sectionKey}/items/{itemId}")
    suspend fun addAdditionalSearchItem(
        @Path("sectionKey") sectionKey: String,
        @Path("itemId") itemId: String,
        @Body body: AdditionalSearchAddRequest,
    ): OkResponse
}
