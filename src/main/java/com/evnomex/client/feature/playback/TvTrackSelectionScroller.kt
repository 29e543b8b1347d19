/*
 * Jumps a lazy list, without animation, to the item at a shared selected index.
 */
package com.evnomex.client.feature.playback

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

class TvTrackSelectionScroller(
  private val listState: LazyListState,
  private val selectedIndex: MutableState<Int>,
)
{
  suspend fun scroll()
  {
    // The index is read at call time, so each call uses the current selection.
    listState.scrollToItem(selectedIndex.value)
  }
}
