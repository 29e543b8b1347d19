/*
 * Handles a library grid card gaining focus. It publishes the card's index to the rapid-navigation
 * and focus state, ends a pending focus restore when this card is the restore target, and
 * remembers the card's item id for later restores. Losing focus is ignored. These state holders
 * are shared with the key handler and the open actions, so the updates must keep their order.
 */
package com.evnomex.client.feature.tv

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evnomex.client.core.model.FederatedLibrary

internal class TvLibraryGridFocusListener(
    private val library: FederatedLibrary,
    private val index: Int,
    private val rapidTargetIndex: IntArray,
    private val browseMemory: TvLibraryBrowseMemory,
    private val canRememberBrowsePosition: Boolean,
    private val itemId: Long,
    private val onContentFocused: () -> Unit,
    private val gridCardFocused: MutableState<Boolean>,
    private val focusedGridIndex: MutableIntState,
    private val restoringItemFocus: MutableState<Boolean>,
    private val restoreTargetIndex: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (!focused) return
        if (Log.isLoggable("MaruFocus", Log.DEBUG)) {
            Log.d("MaruFocus", "grid=${library.federatedId} index=$index")
        }
        gridCardFocused.value = true
        rapidTargetIndex[0] = index
        focusedGridIndex.intValue = index
        // The restore ends before the check below, so the restore target itself is remembered.
        // Other cards that gain focus while a restore is still running are not recorded.
        if (
            restoringItemFocus.value &&
            index == restoreTargetIndex.intValue
        ) {
            restoringItemFocus.value = false
            browseMemory.pendingRestoreItemId = null
        }
        if (!restoringItemFocus.value && canRememberBrowsePosition) {
            browseMemory.focusedItemId = itemId
        }
        onContentFocused()
    }
}
