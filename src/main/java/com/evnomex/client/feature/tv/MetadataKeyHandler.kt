package com.evnomex.client.feature.tv

import android.view.KeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.evnomex.client.core.model.Episode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Down key moves focus to the metadata section. The list first scrolls to
 * the item after the episodes, then the first metadata focus target is requested.
 */
internal class MetadataKeyHandler(
    private val scope: CoroutineScope,
    private val episodeListState: LazyListState,
    private val firstMetadataFocusRequester: FocusRequester,
    private val episodes: MutableState<List<Episode>>,
) {
    fun onKeyEvent(event: KeyEvent): Boolean {
        // Only the key-down of DPAD_DOWN is consumed; key-up and every other key return false so
        // they keep propagating.
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false
        scope.launch {
            // Index episodes.size is the first item after the episodes.
            episodeListState.scrollToItem(episodes.value.size)
            // Gives the scrolled item time to compose before its focus target is requested.
            delay(50)
            firstMetadataFocusRequester.requestFocus()
        }
        // Returns true right away, before the scroll or focus request has finished.
        return true
    }
}
