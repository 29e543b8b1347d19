package com.evnomex.client.core.playback

import com.evnomex.client.core.model.PlaybackProgress

/**
 * In-memory progress queue. Entries are keyed by federated id and `itemId`; the last
 * write wins.
 */
class ProgressStore {
    private val pending = HashMap<String, PlaybackProgress>()

    /** Insert or replace by key, marking the stored copy as not yet synced. */
    @Synchronized
    fun enqueue(progress: PlaybackProgress) {
        pending[keyOf(progress.federatedId, progress.itemId)] = progress.copy(synced = false)
    }

    @Synchronized
    fun pendingItems(): List<PlaybackProgress> = pending.values.toList()

    @Synchronized
    fun remove(
        itemId: Long,
        federatedId: String?,
    ) {
        pending.remove(keyOf(federatedId, itemId))
    }

    @Synchronized
    fun isEmpty(): Boolean = pending.isEmpty()

    private fun keyOf(
        federatedId: String?,
        itemId: Long,
    ): String {
        // A null federatedId uses the "local" namespace, so item 7 becomes "local:7".
        val namespace = federatedId ?: "local"
        return "$namespace:$itemId"
    }
}
