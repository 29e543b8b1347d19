/*
 * Holds TV library browse state that outlives a single screen: filter, sort, focused item, loaded
 * filter fields, scroll position and a small cache of movie and show lists keyed by string. cache
 * stores the lists and keeps any initial index already held for that key. cacheInitialIndex only
 * attaches an index to a key that already has lists, so cache must run first for that key.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.library.LibraryBrowseFilter
import com.evnomex.client.core.library.LibrarySortSelection
import com.evnomex.client.core.model.FilterFieldValues
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.ShowSummary

internal class TvLibraryBrowseMemory(
    var filter: LibraryBrowseFilter = LibraryBrowseFilter.EMPTY,
    var sort: LibrarySortSelection = LibrarySortSelection(),
    var focusedItemId: Long? = null,
) {
    var filterFields: List<FilterFieldValues> = emptyList()
    var filterFieldsLoaded = false
    var pendingRestoreItemId: Long? = null
    var positionRestorable: Boolean = false
    var firstVisibleItemIndex: Int = 0
    var firstVisibleItemScrollOffset: Int = 0

    // Access-ordered cache that keeps only the three most recently used snapshots.
    private val snapshots = object : LinkedHashMap<String, TvLibraryBrowseSnapshot>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TvLibraryBrowseSnapshot>?): Boolean {
            return size > 3
        }
    }

    /**
     * In the access-ordered map, a read marks the key as most recently used, which protects it
     * from eviction.
     */
    fun snapshot(key: String): TvLibraryBrowseSnapshot? = snapshots[key]

    fun cache(key: String, movies: List<Movie>, shows: List<ShowSummary>) {
        snapshots[key] = TvLibraryBrowseSnapshot(
            movies = movies,
            shows = shows,
            initialIndex = snapshots[key]?.initialIndex,
        )
    }

    fun initialIndex(key: String): TvLibraryInitialIndex? = snapshots[key]?.initialIndex

    fun cacheInitialIndex(key: String, index: TvLibraryInitialIndex) {
        // With no snapshot for the key, because it was never cached or was evicted, the index is
        // discarded.
        val snapshot = snapshots[key] ?: return
        snapshots[key] = snapshot.copy(initialIndex = index)
    }
}
