/*
 * Groups item bucket strings and TvInitialBucket entries; both lists are empty by default.
 */
package com.evnomex.client.feature.tv

internal data class TvLibraryInitialIndex(
    val itemBuckets: List<String> = emptyList(),
    val initialBuckets: List<TvInitialBucket> = emptyList(),
)
