/*
 * Models TV navigation targets. Five screens take no arguments and are singletons, and four carry
 * the library and item they show. Being data types, two destinations with equal fields compare
 * equal.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.ShowSummary

internal sealed interface TvDestination {
    data object Home : TvDestination

    data object AllLibraries : TvDestination

    data object Playlist : TvDestination

    data object Search : TvDestination

    data object Settings : TvDestination

    /**
     * When not supplied, provider and actorPpkey are empty strings and resultTitle is null.
     */
    data class Library(
        val library: FederatedLibrary,
        val provider: String = "",
        val actorPpkey: String = "",
        val resultTitle: String? = null,
    ) : TvDestination

    data class ShowDetail(
        val library: FederatedLibrary,
        val show: ShowSummary,
        val seasons: List<com.evnomex.client.core.model.Season> = emptyList(),
    ) : TvDestination

    /**
     * seasonId selects one season, and seasons may carry the show's list, which is empty by
     * default.
     */
    data class Season(
        val library: FederatedLibrary,
        val show: ShowSummary,
        val seasonId: Long,
        val seasons: List<com.evnomex.client.core.model.Season> = emptyList(),
    ) : TvDestination

    data class MovieDetail(
        val library: FederatedLibrary,
        val movie: Movie,
    ) : TvDestination
}
