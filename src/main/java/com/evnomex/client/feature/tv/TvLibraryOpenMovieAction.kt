/*
 * Opens a movie after saving its id as both the focused and the pending-restore item, or clearing
 * both when positions can't be remembered, so the grid can restore focus on return.
 */
package com.evnomex.client.feature.tv

import com.evnomex.client.core.model.Movie

internal class TvLibraryOpenMovieAction(
    private val browseMemory: TvLibraryBrowseMemory,
    private val movie: Movie,
    private val onOpenMovie: (Movie) -> Unit,
    private val canRememberBrowsePosition: Boolean,
) : () -> Unit {
    override fun invoke() {
        browseMemory.focusedItemId = if (canRememberBrowsePosition) movie.id else null
        browseMemory.pendingRestoreItemId = if (canRememberBrowsePosition) movie.id else null
        onOpenMovie(movie)
    }
}
