package com.evnomex.client.feature.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Scrolls the episode list to the jump target row, then waits briefly before
 * requesting focus on it.
 */
internal suspend fun scrollToJumpFocus(
    episodeListState: LazyListState,
    index: Int,
    jumpFocusRequester: FocusRequester,
) {
    episodeListState.scrollToItem(index)
    // Waits so the row at index is composed before focus is requested on it.
    delay(120)
    jumpFocusRequester.requestFocus()
}
