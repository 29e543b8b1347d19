/*
 * Saves the chosen search types as a set of their wire strings in shared preferences and maps them
 * back to enum values on read, falling back to movie and TV.
 */
package com.evnomex.client.core.search

import android.content.Context

class SearchPreferenceStore(context: Context) {
    private val prefs = context.getSharedPreferences("search_settings", Context.MODE_PRIVATE)

    fun selectedTypes(): Set<SearchType> {
        val values = prefs.getStringSet(KEY_TYPES, null) ?: return DEFAULT_TYPES
        // Unrecognized strings are dropped, so a saved empty set or one holding only unknown
        // values yields the defaults.
        return values.mapNotNull { SearchType.fromWireValue(it) }.toSet().ifEmpty { DEFAULT_TYPES }
    }

    fun setSelectedTypes(types: Set<SearchType>) {
        prefs.edit()
            .putStringSet(KEY_TYPES, types.map { it.wireValue }.toSet())
            .apply()
    }

    private companion object {
        const val KEY_TYPES = "search_types"
        val DEFAULT_TYPES = setOf(SearchType.MOVIE, SearchType.TV)
    }
}
