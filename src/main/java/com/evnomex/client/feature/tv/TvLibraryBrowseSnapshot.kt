/*
 * Pairs a cached movie and show list with an initial index that stays null until attached.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.ShowSummary

internal data class TvLibraryBrowseSnapshot(
    val movies: List<Movie>,
    val shows: List<ShowSummary>,
    val initialIndex: TvLibraryInitialIndex? = null,
)
