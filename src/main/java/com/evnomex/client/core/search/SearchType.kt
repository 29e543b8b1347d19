/*
 * Search categories, each paired with the string the preference store saves for it.
 */
package com.evnomex.client.core.search

enum class SearchType(val wireValue: String) {
    MOVIE("movie"),
    TV("tv"),
    ARTIST("artist"),
    ALBUM("album"),
    TRACK("track");

    companion object {
        /**
         * Matching is exact and case-sensitive; any other string gives null.
         */
        fun fromWireValue(value: String): SearchType? = entries.firstOrNull { it.wireValue == value }
    }
}
