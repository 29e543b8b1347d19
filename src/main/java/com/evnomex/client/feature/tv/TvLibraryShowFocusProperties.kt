/*
 * Sets where focus exits a show card. Cards whose index is a multiple of TV_LIBRARY_COLUMNS go
 * left to the sidebar, and when rail movement is allowed, right goes to the bucket requester.
 */
package com.evnomex.client.feature.tv

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class TvLibraryShowFocusProperties(
    private val index: Int,
    private val sidebarFocusRequester: FocusRequester,
    private val canMoveToRail: Boolean,
    private val bucketRequester: FocusRequester?,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Cards in the first of the six columns move left into the sidebar.
        if (index % TV_LIBRARY_COLUMNS == 0) {
            focusProperties.left = sidebarFocusRequester
        }
        if (canMoveToRail) {
            // bucketRequester must be non-null whenever canMoveToRail is true, or this throws.
            focusProperties.right = bucketRequester!!
        }
    }
}
