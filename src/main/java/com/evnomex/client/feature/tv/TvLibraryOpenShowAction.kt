/*
 * Opens a show after saving its id as both the focused and the pending-restore item, or clearing
 * both when positions can't be remembered, so the grid can restore focus on return.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.model.ShowSummary

internal class TvLibraryOpenShowAction(
    private val browseMemory: TvLibraryBrowseMemory,
    private val show: ShowSummary,
    private val onOpenShow: (ShowSummary) -> Unit,
    private val canRememberBrowsePosition: Boolean,
) : () -> Unit {
    override fun invoke() {
        browseMemory.focusedItemId = if (canRememberBrowsePosition) show.id else null
        browseMemory.pendingRestoreItemId = if (canRememberBrowsePosition) show.id else null
        onOpenShow(show)
    }
}
