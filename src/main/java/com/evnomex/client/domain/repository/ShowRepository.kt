package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.FilterValuesResponse
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary
import com.evnomex.client.core.network.Outcome

/**
 * TV-series navigation: shows → seasons → episodes. Results are [Outcome]-based.
 *
 * [federatedId] is the cross-server federation input threaded into each request. Null = ordinary
 * single-server.
 */
interface ShowRepository {
    /**
     * Every parameter except libraryId has a default, so callers pass only what they narrow or
     * reorder. The default sort is "title".
     */
    suspend fun shows(
        libraryId: Long,
        sort: String = "title",
        federatedId: String? = null,
        provider: String = "",
        actorPpkey: String = "",
        filter: String = "",
        filters: String = "",
        sortDir: String = ""
    ): Outcome<List<ShowSummary>>
    /**
     * Show detail comes back as a MovieDetail, keyed by both library and show id.
     */
    suspend fun detail(libraryId: Long, showId: Long, federatedId: String? = null): Outcome<MovieDetail>
    suspend fun filterValues(libraryId: Long, federatedId: String? = null, field: String = ""): Outcome<FilterValuesResponse>

    /** [extraShowIds] are other rows of the same show whose seasons are included; empty by default. */
    suspend fun seasons(
        libraryId: Long,
        showId: Long,
        extraShowIds: List<Long> = emptyList(),
        federatedId: String? = null
    ): Outcome<List<Season>>

    /** Seasons for [show]. */
    suspend fun seasons(libraryId: Long, show: ShowSummary, federatedId: String? = null): Outcome<List<Season>>

    /**
     * Episodes are requested by library, show and season together. federatedId is threaded through
     * as in the other calls.
     */
    suspend fun episodes(libraryId: Long, showId: Long, seasonId: Long, federatedId: String? = null): Outcome<List<Episode>>
}
