/*
 * Answers MovieRepository calls with constant DemoData values wrapped in Outcome.Ok and reads none
 * of the request arguments. Person detail and filter values come back as default-constructed
 * responses.
 */
package com.evnomex.client.demo

import com.evnomex.client.core.model.FilterValuesResponse
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PersonDetailResponse
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.domain.repository.MovieRepository

/** 데모 영화 저장소 — 고정 더미. */
class FakeMovieRepository : MovieRepository {

    /**
     * Every library, filter, sort and actor argument is ignored, so each query returns the same
     * two demo movies.
     */
    override suspend fun movies(
        libraryId: Long,
        federatedId: String?,
        provider: String,
        filter: String,
        filters: String,
        sort: String,
        sortDir: String,
        actorPpkey: String,
    ): Outcome<List<Movie>> = Outcome.Ok(DemoData.movies)

    /**
     * Returns the one shared movieDetail whatever movieId is passed, so both demo movies show the
     * same detail.
     */
    override suspend fun detail(
        libraryId: Long,
        movieId: Long,
        federatedId: String?,
    ): Outcome<MovieDetail> = Outcome.Ok(DemoData.movieDetail)

    // 데모에선 인물 상세 미지원 — 빈 응답.
    override suspend fun personDetail(
        tmdbPersonId: Long,
        federatedId: String?,
    ): Outcome<PersonDetailResponse> = Outcome.Ok(PersonDetailResponse())

    // 데모에선 필터 값 미지원 — 빈 응답.
    override suspend fun filterValues(
        libraryId: Long,
        federatedId: String?,
        field: String,
    ): Outcome<FilterValuesResponse> = Outcome.Ok(FilterValuesResponse())
}
