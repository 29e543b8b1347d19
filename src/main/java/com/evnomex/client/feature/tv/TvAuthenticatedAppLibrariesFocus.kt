/*
 * After a short suspending pause, requests focus on the given requester.
 */
package com.evnomex.client.feature.tv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun TvAuthenticatedAppLibrariesFocus(allLibrariesFocusRequester: FocusRequester) {
    // Cancelling the calling coroutine during this wait skips the focus request.
    delay(50)
    // A failed focus request is ignored.
    runCatching { allLibrariesFocusRequester.requestFocus() }
}
