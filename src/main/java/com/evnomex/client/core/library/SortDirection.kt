/*
 * Ascending or descending order with its server value; flipped toggles between the two.
 */
package com.evnomex.client.core.library

enum class SortDirection(val apiValue: String) {
    ASC("asc"),
    DESC("desc");

    fun flipped(): SortDirection {
        return if (this == ASC) DESC else ASC
    }
}
