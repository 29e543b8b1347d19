/*
 * Retrofit suspend call that loads a person's detail, keyed by their TMDB person id in the path.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.PersonDetailResponse

import retrofit2.http.GET
import retrofit2.http.Path

/** Person detail by TMDB person id. */
interface PeopleApi {
    @GET("people/tmdb/{tmdb_person_id}")
    suspend fun person(@Path("tmdb_person_id") tmdbPersonId: Long): PersonDetailResponse
}
