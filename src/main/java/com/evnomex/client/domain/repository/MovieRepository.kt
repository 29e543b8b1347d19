/*
 * Declares suspend queries for movie lists, movie detail, person detail and filter values, each
 * wrapped in Outcome.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.FilterValuesResponse
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PersonDetailResponse
import com.evnomex.client.core.network.Outcome

/**
 * 영화 리포지토리.
 */
interface MovieRepository {

    /**
     * Only libraryId is required. sort defaults to "title", federatedId defaults to null, and
     * every other string argument defaults to empty.
     */
    suspend fun movies(
        libraryId: Long,
        federatedId: String? = null,
        provider: String = "",
        filter: String = "",
        filters: String = "",
        sort: String = "title",
        sortDir: String = "",
        actorPpkey: String = "",
    ): Outcome<List<Movie>>

    /**
     * federatedId defaults to null, so a call can pass just libraryId and movieId.
     */
    suspend fun detail(
        libraryId: Long,
        movieId: Long,
        federatedId: String? = null,
    ): Outcome<MovieDetail>

    // 인물 상세.
    suspend fun personDetail(
        tmdbPersonId: Long,
        federatedId: String? = null,
    ): Outcome<PersonDetailResponse>

    // 필터 칩 값.
    suspend fun filterValues(
        libraryId: Long,
        federatedId: String? = null,
        field: String = "",
    ): Outcome<FilterValuesResponse>
}
