/*
 * Registers this show card's focus requester under its grid index while the card is composed, so
 * key handling can move focus by index. It unregisters the requester when the effect is disposed.
 */
package com.evnomex.client.feature.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

internal class TvLibraryShowFocusEffect(
    private val itemFocusRequesters: MutableMap<Int, FocusRequester>,
    private val index: Int,
    private val itemFocusRequester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        itemFocusRequesters[index] = itemFocusRequester
        return object : DisposableEffectResult {
            override fun dispose() {
                // The entry is removed only if it still holds this requester, so a newer card
                // registered at the same index is kept.
                if (itemFocusRequesters[index] === itemFocusRequester) itemFocusRequesters.remove(index)
            }
        }
    }
}
