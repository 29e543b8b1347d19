/*
 * Answers ShowRepository calls with constant DemoData values in Outcome.Ok and ignores every
 * argument. Both seasons overloads return the same one-season list, and episodes returns the same
 * two episodes for any season. Show detail and filter values are default-constructed.
 */
package com.evnomex.client.demo

import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.FilterValuesResponse
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.domain.repository.ShowRepository

/** 데모 TV 저장소 — 고정 더미. */
class FakeShowRepository : ShowRepository {

    /**
     * Sort, filter and provider arguments are not applied, so the two demo shows come back in
     * their DemoData order.
     */
    override suspend fun shows(
        libraryId: Long,
        sort: String,
        federatedId: String?,
        provider: String,
        actorPpkey: String,
        filter: String,
        filters: String,
        sortDir: String,
    ): Outcome<List<ShowSummary>> = Outcome.Ok(DemoData.shows)

    /**
     * Gives the same result as the id-based overload below for any ShowSummary passed.
     */
    override suspend fun seasons(
        libraryId: Long,
        show: ShowSummary,
        federatedId: String?,
    ): Outcome<List<Season>> = Outcome.Ok(DemoData.seasons)

    // 데모에선 extraShowIds 를 무시한다.
    override suspend fun seasons(
        libraryId: Long,
        showId: Long,
        extraShowIds: List<Long>,
        federatedId: String?,
    ): Outcome<List<Season>> = Outcome.Ok(DemoData.seasons)

    /**
     * seasonId is ignored, so every season lists the same two demo episodes.
     */
    override suspend fun episodes(
        libraryId: Long,
        showId: Long,
        seasonId: Long,
        federatedId: String?,
    ): Outcome<List<Episode>> = Outcome.Ok(DemoData.episodes)

    /**
     * Show detail is a MovieDetail built entirely from its default values, unlike the filled movie
     * detail in DemoData.
     */
    override suspend fun detail(
        libraryId: Long,
        showId: Long,
        federatedId: String?,
    ): Outcome<MovieDetail> = Outcome.Ok(MovieDetail())

    /**
     * Returns a default-constructed response for any field.
     */
    override suspend fun filterValues(
        libraryId: Long,
        federatedId: String?,
        field: String,
    ): Outcome<FilterValuesResponse> = Outcome.Ok(FilterValuesResponse())
}
