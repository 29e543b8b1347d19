/*
 * Holds the chosen sort key and direction, which start as TITLE ascending.
 */
package com.evnomex.client.core.library

data class LibrarySortSelection(
    val order: LibrarySortOrder = LibrarySortOrder.TITLE,
    val direction: SortDirection = LibrarySortOrder.TITLE.defaultDir,
) {
    /**
     * Picking the current key again flips its direction; picking another key resets to that key's
     * defaultDir, so TITLE ASC then YEAR gives YEAR DESC.
     */
    fun select(next: LibrarySortOrder): LibrarySortSelection {
        return if (next == order) {
            copy(direction = direction.flipped())
        } else {
            LibrarySortSelection(order = next, direction = next.defaultDir)
        }
    }

    /**
     * True only for TITLE ascending, and only when initial navigation is available.
     */
    fun canRestoreBrowsePosition(initialNavigationAvailable: Boolean): Boolean {
        return initialNavigationAvailable &&
            order == LibrarySortOrder.TITLE &&
            direction == SortDirection.ASC
    }
}
