/*
 * Holds the navigation state for video playback: an ordered episode queue published as a
 * StateFlow, a separate list of movie parts, and at most one prefetched playback spec.
 * ensureEpisodeContext fills the episode queue through setEpisodes, and setEpisodes also clears
 * the context key that guards against repeated loads. Prefetched specs are single-use and go stale
 * two minutes after being stored. Only the two prefetch methods are synchronized.
 */
package com.evnomex.client.core.playback

import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.MoviePart
import com.evnomex.client.core.model.PlaybackSpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * An entry is handed out only when all five identity fields equal the request and it has not
 * expired.
 */
private data class PrefetchedVideo(
    val itemId: Long,
    val partId: Long,
    val federatedId: String?,
    val libraryViewId: Long?,
    val viewItemId: Long?,
    val spec: PlaybackSpec,
    val expiresAtMs: Long,
)

class VideoPlaybackQueue {
    private val _episodes = MutableStateFlow<List<VideoQueueItem>>(emptyList())
    val episodes: StateFlow<List<VideoQueueItem>> = _episodes
    private var movieParts: List<MoviePartQueueItem> = emptyList()
    private var prefetched: PrefetchedVideo? = null
    /**
     * Key of the last context load attempted; null when nothing is marked.
     */
    private var loadedContextKey: String? = null

    fun setEpisodes(episodes: List<Episode>) {
        loadedContextKey = null
        // Episodes with no partId are dropped, so they never take part in next and previous.
        _episodes.value = episodes.ascendingForPlayback().mapNotNull { ep ->
            val pid = ep.partId ?: return@mapNotNull null
            VideoQueueItem(
                partId = pid,
                title = ep.title,
                itemId = ep.id,
                viewItemId = ep.viewItemId,
                markers = ep.markers,
                thumbUrl = ep.thumbUrl,
                seasonNumber = ep.seasonNumber,
                episodeNumber = ep.episodeNumber,
            )
        }
    }

    /**
     * Returns a new list, so callers cannot reach the queue's own list.
     */
    fun episodeItems(): List<VideoQueueItem> = _episodes.value.toList()

    /**
     * Loads the episodes around this item when it is not already queued. Each context key
     * is loaded only once; the result is applied only if the key is still current and the
     * loaded episodes contain the item.
     */
    suspend fun ensureEpisodeContext(
        itemId: Long,
        showId: Long?,
        seasonId: Long?,
        contextKey: String?,
        load: suspend () -> List<Episode>,
    ) {
        // Loading is skipped without both show and season ids or with a non-positive item id, and
        // when the item is already queued.
        if (showId == null || seasonId == null || itemId <= 0) return
        if (_episodes.value.any { it.itemId == itemId }) return
        if (loadedContextKey == contextKey) return
        loadedContextKey = contextKey
        // A failed load counts as empty and is never applied, but its key stays marked, so it is
        // not retried. A cancelled load unmarks its key, so a later call loads it again.
        val loaded = runCatching { load() }.getOrElse { e ->
            if (e is CancellationException) {
                if (loadedContextKey == contextKey) loadedContextKey = null
                throw e
            }
            emptyList()
        }
        // Another call may have changed the key while load was suspended; in that case this result
        // is discarded.
        if (loadedContextKey != contextKey) return
        // Applied only if the item is in the loaded list, and setEpisodes then clears the key.
        if (loaded.any { it.id == itemId }) setEpisodes(loaded)
    }

    /**
     * Returns null for the last episode or for an item that is not queued.
     */
    fun next(currentItemId: Long): VideoQueueItem? {
        val list = _episodes.value
        val idx = list.indexOfFirst { it.itemId == currentItemId }
        if (idx < 0) return null
        return list.getOrNull(idx + 1)
    }

    fun previous(currentItemId: Long): VideoQueueItem? {
        val list = _episodes.value
        val idx = list.indexOfFirst { it.itemId == currentItemId }
        // An index of 0 means the first episode, which has no predecessor.
        if (idx <= 0) return null
        return list.getOrNull(idx - 1)
    }

    fun current(itemId: Long) = _episodes.value.firstOrNull { it.itemId == itemId }

    /**
     * Null partIndex sorts as 0 and is replaced by its 1-based position: indices [2, null] sort to
     * [null, 2] and become 1 and 2.
     */
    fun setMovieParts(itemId: Long, title: String?, viewItemId: Long?, parts: List<MoviePart>) {
        movieParts = parts
            .sortedBy { it.partIndex ?: 0 }
            .mapIndexed { index, part ->
                MoviePartQueueItem(
                    partId = part.partId,
                    partIndex = part.partIndex ?: (index + 1),
                    title = title,
                    itemId = itemId,
                    viewItemId = viewItemId,
                )
            }
    }

    /**
     * Part navigation is matched by partId and is independent of the episode queue.
     */
    fun nextPart(currentPartId: Long): MoviePartQueueItem? {
        val idx = movieParts.indexOfFirst { it.partId == currentPartId }
        return if (idx >= 0) movieParts.getOrNull(idx + 1) else null
    }

    fun previousPart(currentPartId: Long): MoviePartQueueItem? {
        val idx = movieParts.indexOfFirst { it.partId == currentPartId }
        return if (idx > 0) movieParts.getOrNull(idx - 1) else null
    }

    /**
     * Replaces any earlier entry, so only the latest prefetch survives; it expires 120000 ms after
     * this call.
     */
    @Synchronized
    fun putPrefetched(
        itemId: Long,
        partId: Long,
        federatedId: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
        spec: PlaybackSpec,
    ) {
        prefetched = PrefetchedVideo(
            itemId = itemId,
            partId = partId,
            federatedId = federatedId,
            libraryViewId = libraryViewId,
            viewItemId = viewItemId,
            spec = spec,
            expiresAtMs = System.currentTimeMillis() + 120_000L,
        )
    }

    @Synchronized
    fun consumePrefetched(
        itemId: Long,
        partId: Long,
        federatedId: String?,
        libraryViewId: Long?,
        viewItemId: Long?,
    ): PlaybackSpec? {
        val candidate = prefetched ?: return null
        // An expired entry is dropped even when the request would not have matched it.
        if (candidate.expiresAtMs <= System.currentTimeMillis()) {
            prefetched = null
            return null
        }
        val matches = candidate.itemId == itemId &&
            candidate.partId == partId &&
            candidate.federatedId == federatedId &&
            candidate.libraryViewId == libraryViewId &&
            candidate.viewItemId == viewItemId
        // A mismatch leaves the entry in place for a later matching call.
        if (!matches) return null
        // Cleared before returning, so a spec is handed out at most once.
        prefetched = null
        return candidate.spec
    }

    /**
     * Also unmarks the context key, so the next ensureEpisodeContext call can load any context.
     */
    fun clear() {
        _episodes.value = emptyList()
        movieParts = emptyList()
        prefetched = null
        loadedContextKey = null
    }
}
