/*
 * Declares suspending playback-progress operations: reporting positions, reading stored progress
 * for one or many items, and managing the continue-watching list. flushPending returns plain Unit
 * rather than an Outcome, so callers receive no result from it.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.ContinueWatchingItem
import com.evnomex.client.core.model.ProgressDto
import com.evnomex.client.core.network.Outcome

interface ProgressRepository {
    /**
     * Positions and durations are in milliseconds, and durationMs may be null; state is a free
     * string, and every parameter after it defaults to null.
     */
    suspend fun report(partId: Long, positionMs: Long, durationMs: Long?, state: String, metadataItemId: Long? = null, federatedId: String? = null, playbackContextToken: String? = null, clientSessionId: String? = null, libraryViewId: Long? = null, viewItemId: Long? = null, watchedMs: Long? = null): Outcome<ProgressDto>
    suspend fun flushPending()
    /**
     * The nullable ProgressDto means a successful Outcome can still hold no progress record.
     */
    suspend fun progress(metadataItemId: Long, federatedId: String? = null, libraryViewId: Long? = null): Outcome<ProgressDto?>
    /**
     * Results come back keyed by metadata item id.
     */
    suspend fun progressMany(metadataItemIds: List<Long>, federatedId: String? = null, libraryViewId: Long? = null): Outcome<Map<Long, ProgressDto>>
    suspend fun setWatchState(item: ContinueWatchingItem, watched: Boolean): Outcome<Unit>
    suspend fun removeContinueWatching(metadataItemId: Long, federatedId: String? = null): Outcome<Unit>
    suspend fun restorePosition(metadataItemId: Long, federatedId: String? = null, libraryViewId: Long? = null): Outcome<Long?>
    suspend fun continueWatching(limit: Int): Outcome<List<ContinueWatchingItem>>
    /**
     * Differs from continueWatching only by name; both take just a limit.
     */
    suspend fun continueWatchingFederated(limit: Int): Outcome<List<ContinueWatchingItem>>
}
