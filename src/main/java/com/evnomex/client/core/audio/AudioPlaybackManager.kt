/*
 * Runs audio queue playback on top of an AudioPlaybackController: it keeps the queue, the current
 * index, a shuffle order and an optional transient extra track, and turns a chosen index into a
 * server playback decision, a ticket and a stream URL for the controller. Each start goes through
 * playIndex, which bumps generation so that late results from older decision, prefetch and lyrics
 * requests are dropped. Automatic advances use ensureAutomaticNextIndex, which caches its pick in
 * pendingNextIndex for prefetchNextTrack, and user skips use chooseManualNextIndex; playlist
 * queues may first be rebuilt from the server. close() saves a snapshot that init restores as a
 * dormant state, and wakeDormant resumes it.
 */
package com.evnomex.client.core.audio

import com.evnomex.client.core.model.AudioQueueItem
import com.evnomex.client.core.model.ClientProfilePayload
import com.evnomex.client.core.model.DecisionRequest
import com.evnomex.client.core.model.DecisionResponse
import com.evnomex.client.core.model.MusicPlaybackStateRequest
import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.MusicPreviewRequest
import com.evnomex.client.core.model.MusicShuffleState
import com.evnomex.client.core.model.PlaybackInfoDto
import com.evnomex.client.core.model.toQueueItem
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.PlaybackTarget
import com.evnomex.client.core.playback.PlaybackPreferenceStore
import com.evnomex.client.core.playback.PlaybackWsReporter
import com.evnomex.client.domain.repository.PlaybackRepository
import com.evnomex.client.domain.repository.PlaylistRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Queue state lives in plain vars that are changed both by public calls and by coroutines launched
 * in scope. Async work checks the generation counter to tell whether its result is stale.
 */
class AudioPlaybackManager(
    private val controller: AudioPlaybackController,
    private val playbackRepository: PlaybackRepository,
    private val playlistRepository: PlaylistRepository,
    private val router: LibraryRouter,
    private val scope: CoroutineScope,
    private val playbackPreferenceStore: PlaybackPreferenceStore,
    private val dormantAudioStore: DormantAudioStore,
    internal val wsReporter: PlaybackWsReporter,
    private val resolveWsTarget: suspend (String?) -> PlaybackTarget?,
    private val platformProvider: () -> String,
    private val deviceIdProvider: () -> String,
    private val clientProfileProvider: () -> ClientProfilePayload,
) {
    /**
     * Live player state comes straight from the controller, while dormantState holds the restored
     * or closed snapshot that is not loaded in the controller.
     */
    val state: StateFlow<AudioPlaybackState> = controller.state
    /**
     * Non-null only between close() or a restore in init and the next playIndex, wakeDormant or
     * discardDormant; isDormant() reads it.
     */
    private val _dormantState = MutableStateFlow<AudioPlaybackState?>(null)
    val dormantState = _dormantState.asStateFlow()
    private val _lyrics = MutableStateFlow<LyricsState>(LyricsState.None)
    private val _playbackError = MutableStateFlow<AppError?>(null)
    val playbackError = _playbackError.asStateFlow()
    private val _options = MutableStateFlow(AudioPlaybackOptions())
    val options = _options.asStateFlow()
    val lyrics = _lyrics.asStateFlow()
    /**
     * Limits the unreachable-track notice to one per playQueue call; playQueue resets it.
     */
    private var unavailableNoticeShown = false
    internal var lastObservedTrackIdentity: String? = null
    internal var lastObservedPlaying: Boolean? = null
    internal var lastObservedPositionMs = 0L
    internal var lastSavedAt = 0L

    private var queue: List<AudioQueueItem> = emptyList()
    /**
     * -1 means no current item, and every read of index checks it against queue.indices.
     */
    private var index = -1
    private var context = AudioQueueContext()
    /**
     * Incremented by playIndex, close and discardDormant. Each async request captures the value it
     * started with and drops its result once the two differ.
     */
    internal var generation = 0
    /**
     * Queue indices in shuffled play order; shufflePos points at the current entry. When shuffle
     * is off the list is empty and the position is -1.
     */
    private var shuffleOrder = mutableListOf<Int>()
    private var shufflePos = -1
    /**
     * Set when a playlist refresh no longer holds the current track at its old spot: that track is
     * appended as an extra queue entry. The next field is the refreshed index where sequential
     * play resumes, and the origin is the track's old 1-based position, used in reports.
     */
    private var transientCurrentIndex: Int? = null
    private var transientSequentialNextIndex: Int? = null
    private var transientOriginPosition: Int? = null
    /**
     * Cached result of ensureAutomaticNextIndex. invalidateLookahead and advanceAsync clear it, so
     * the next call recomputes it.
     */
    private var pendingNextIndex: Int? = null
    /**
     * Resolved stream for the upcoming track. playIndex uses it only when both its index and its
     * trackId match the item being started.
     */
    private var prefetch: PrefetchedNext? = null
    internal var prefetchAttemptedForTrackId: Long? = null

    init {
        val saved = dormantAudioStore.load()
        // A snapshot whose index is outside its own queue is discarded rather than restored.
        if (saved != null && saved.index in saved.queue.indices) {
            queue = saved.queue; index = saved.index; context = saved.context; _options.value = saved.options
            shuffleOrder = saved.shuffleOrder.toMutableList(); shufflePos = saved.shufflePosition
            transientCurrentIndex = saved.transientCurrentIndex
            transientSequentialNextIndex = saved.transientSequentialNextIndex
            transientOriginPosition = saved.transientOriginPosition
            // Negative stored duration or position is clamped to 0 before it is exposed as the
            // dormant state.
            _dormantState.value = AudioPlaybackState(queue[index], index, queue.size, durationMs = saved.durationMs.coerceAtLeast(0), positionMs = saved.positionMs.coerceAtLeast(0))
        } else if (saved != null) dormantAudioStore.clear()
        // distinctUntilChanged keeps equal consecutive emissions from reaching the advance
        // collector twice.
        scope.launch { EndedFlow(controller.state).distinctUntilChanged().collect(EndedAdvanceCollector(this@AudioPlaybackManager)) }
        // A track that becomes ready ends the skip streak.
        scope.launch { ReadyFlow(controller.state).collect(ReadyResetCollector(this@AudioPlaybackManager)) }
        // Keeps index in step when the controller reports a move on its own, but only while the
        // controller's queue size matches ours. With a transient track present, any in-range index
        // other than it replaces transientCurrentIndex. Otherwise only forward moves are adopted:
        // with 5 items and index 2, (3,5) sets index 3, while (1,5) is ignored.
        scope.launch { controller.state.map { it.queueIndex to it.queueSize }.distinctUntilChanged().collect { (index, size) -> when {
            size != queue.size -> Unit
            transientCurrentIndex != null -> if (index !in queue.indices || index == transientCurrentIndex) Unit else transientCurrentIndex = index
            queue.size <= 1 -> Unit
            index in queue.indices && index >= this@AudioPlaybackManager.index -> this@AudioPlaybackManager.index = index
            this@AudioPlaybackManager.index == 0 -> this@AudioPlaybackManager.index = queue.lastIndex
        } } }
        // Server tracks that fail are skipped. Failures of home tracks, which have no serverId,
        // are shown as an error, with a fixed fallback text when the error has no message.
        controller.setPlaybackErrorListener { error ->
            val item = queue.getOrNull(index)
            if (item?.serverId != null) skipUnavailable() else _playbackError.value = AppError.ServerMessage(error.localizedMessage ?: "재생 중 오류가 발생했습니다.")
        }
        // 곡 전환·재생 상태 변화를 관찰해 재생 위치를 저장·보고하고 다음 곡을 미리 준비한다.
        scope.launch { state.collect(PlaybackStateCollector(this@AudioPlaybackManager)) }
    }

    /**
     * Home tracks need no server route; a server track counts as reachable only when the router
     * has a library for its federatedId.
     */
    private fun isSourceReachable(item: AudioQueueItem): Boolean =
        item.serverId == null || router.library(item.federatedId) != null

    /**
     * Failures from a superseded request are ignored, so a stale error cannot skip the track now
     * playing.
     */
    private fun handlePlaybackFailure(item: AudioQueueItem, error: AppError, requestGeneration: Int) {
        if (requestGeneration != generation) return
        if (item.serverId == null) _playbackError.value = error else skipUnavailable()
    }

    private fun skipUnavailable() {
        // The notice is posted once, and later skips in the same queue pass without a new message.
        if (!unavailableNoticeShown) { unavailableNoticeShown = true; _playbackError.value = AppError.ServerMessage("서버에 연결할 수 없는 곡은 건너뜁니다.") }
        // Once consecutive skips reach the queue size, every track has failed in a row, so
        // playback stops instead of looping. The counter resets in playQueue and when a track
        // becomes ready.
        if (++consecutiveSkips >= queue.size) { consecutiveSkips = 0; controller.stop(); controller.cancelLoading() } else advance(true)
    }
    internal var consecutiveSkips = 0

    /**
     * Ignores an empty list or an out-of-range startIndex. Otherwise it replaces all queue state
     * and starts playing. When repeatMode is null it defaults to 1 (all) for a "playlist" origin
     * and to 0 otherwise. A transientIndex outside the new queue is dropped, but the next and
     * origin values are kept as given.
     */
    fun playQueue(items: List<AudioQueueItem>, startIndex: Int, queueContext: AudioQueueContext = AudioQueueContext(), startPositionMs: Long = 0, shuffle: Boolean = false, repeatMode: Int? = null, shuffleState: MusicShuffleState? = null, transientIndex: Int? = null, transientNextIndex: Int? = null, transientPosition: Int? = null) {
        if (items.isEmpty() || startIndex !in items.indices) return
        // nextStartPositionMs is read once by playIndex and then reset to 0, so the offset applies
        // only to the first track.
        dormantAudioStore.clear(); _dormantState.value = null; queue = items; context = queueContext; nextStartPositionMs = startPositionMs; pendingNextIndex = null; prefetch = null; prefetchAttemptedForTrackId = null
        unavailableNoticeShown = false; consecutiveSkips = 0
        _options.value = AudioPlaybackOptions(shuffle, repeatMode ?: if (queueContext.originType == "playlist") 1 else 0)
        transientCurrentIndex = transientIndex?.takeIf { it in queue.indices }; transientSequentialNextIndex = transientNextIndex; transientOriginPosition = transientPosition
        restoreOrResetShuffleOrder(startIndex, shuffle, shuffleState); playIndex(startIndex)
    }
    private var nextStartPositionMs = 0L
    /**
     * One key per queue entry, in the form "serverId:trackId", with "home" in place of a null
     * serverId. The key list tells whether a saved shuffle state belongs to this exact queue.
     */
    private fun queueKeys() = queue.map { "${it.serverId ?: "home"}:${it.trackId}" }
    private fun restoreOrResetShuffleOrder(anchor: Int, shuffle: Boolean, saved: MusicShuffleState?) {
        // A saved order is reused only when its keys match the queue, its position is in range,
        // every entry is a valid index and the entry at that position is the start index. Any
        // mismatch gets a fresh order.
        if (shuffle && saved != null && saved.queueKeys == queueKeys() && saved.position in saved.order.indices && saved.order.all { it in queue.indices } && saved.order[saved.position] == anchor) {
            shuffleOrder = saved.order.toMutableList(); shufflePos = saved.position
        } else resetShuffleOrder(anchor, shuffle)
    }
    private fun resetShuffleOrder(anchor: Int, shuffle: Boolean) {
        // The anchor goes first and the rest follow in random order. With anchor 2 and 4 items the
        // order is [2, then 0, 1, 3 shuffled], at position 0.
        shuffleOrder = if (shuffle) (listOf(anchor) + queue.indices.filter { it != anchor }.shuffled()).toMutableList() else mutableListOf()
        shufflePos = if (shuffle) 0 else -1
    }

    fun toggle() = controller.toggle(); fun pause() = controller.pause(); fun isDormant() = _dormantState.value != null
    /**
     * next() is the manual path, so repeat-one does not hold it on the current track.
     */
    fun seekTo(positionMs: Long) = controller.seekTo(positionMs); fun next() = advance(false)

    /**
     * Mirrors chooseManualNextIndex without appending a shuffle lap. When the current item is the
     * transient one, the real queue is one shorter. Under shuffle with repeat all, it reports true
     * even when the order is used up, because advancing would append a new lap.
     */
    fun hasNext(): Boolean {
        if (queue.isEmpty()) return false
        val currentOptions = _options.value
        return when {
            transientCurrentIndex == index -> {
                val realQueueCount = queue.size - 1
                when {
                    currentOptions.shuffle -> realQueueCount > 0
                    else -> transientSequentialNextIndex in 0 until realQueueCount || (currentOptions.repeatMode == 1 && realQueueCount > 0)
                }
            }
            currentOptions.shuffle && queue.size > 1 -> shuffleOrder.getOrNull(shufflePos + 1) != null || currentOptions.repeatMode == 1
            else -> index + 1 in queue.indices || (currentOptions.repeatMode == 1 && queue.size > 1)
        }
    }

    /**
     * True for any non-empty queue, even when previous() would find no earlier index.
     */
    fun hasPrevious(): Boolean = queue.isNotEmpty()

    /**
     * Does nothing when no item is loaded. Otherwise it reports the position, saves a snapshot for
     * the next start, bumps generation so that pending requests are dropped, and releases the
     * controller and the reporter.
     */
    fun close() {
        val current = state.value
        if (current.item == null) return
        saveState(current)
        _dormantState.value = current.copy(isPlaying = false, isLoading = false, isEnded = false)
        dormantAudioStore.save(DormantAudioSnapshot(queue, index, context, _options.value, current.positionMs, current.durationMs, shuffleOrder, shufflePos, transientCurrentIndex, transientSequentialNextIndex, transientOriginPosition))
        generation++; pendingNextIndex = null; prefetch = null; prefetchAttemptedForTrackId = null; controller.close(); wsReporter.close(); _lyrics.value = LyricsState.None
    }

    /**
     * Resumes the saved index at the saved position. A snapshot whose index no longer fits the
     * queue is thrown away instead.
     */
    fun wakeDormant() {
        val dormant = _dormantState.value ?: return
        if (index !in queue.indices) { discardDormant(); return }
        nextStartPositionMs = dormant.positionMs; _dormantState.value = null; playIndex(index)
    }

    /**
     * A query that is blank after normalization resumes the current or dormant playback. Otherwise
     * the best-scoring playlist is loaded and played from its first track.
     */
    fun playFromVoiceSearch(rawQuery: String) {
        val query = normalizeVoicePlaylistQuery(rawQuery)
        if (query.isBlank()) {
            if (isDormant()) wakeDormant() else controller.resume()
            return
        }
        scope.launch {
            // A failed listing gives an empty list, so no playlist matches and nothing happens.
            val summaries = (playlistRepository.listMusicPlaylists() as? Outcome.Ok)?.value.orEmpty()
            val match = summaries.mapNotNull { summary ->
                val score = voicePlaylistMatchScore(query, normalizeVoicePlaylistQuery(summary.name))
                score.takeIf { it > 0 }?.let { summary to it }
            }.maxWithOrNull(compareBy<Pair<MusicPlaylistSummary, Int>> { it.second }.thenByDescending { it.first.name.length })?.first ?: return@launch
            val detail = when {
                // System presets are fetched by presetKey and user playlists by id. A failure at
                // either step ends the search silently.
                match.playlistType == "system_preset" && match.presetKey != null -> (playlistRepository.getSystemMusicPlaylist(match.presetKey) as? Outcome.Ok)?.value
                match.id != null -> (playlistRepository.getMusicPlaylist(match.id) as? Outcome.Ok)?.value
                else -> null
            } ?: return@launch
            // Tracks marked unavailable, and those toQueueItem cannot convert, are left out of the
            // queue.
            val items = detail.tracks.filter { it.available }.mapNotNull { it.toQueueItem(it.albumThumbUrl) }
            if (items.isNotEmpty()) playQueue(items, 0, AudioQueueContext("playlist", match.id, match.presetKey, originName = match.name, contentVersion = detail.contentVersion))
        }
    }

    /**
     * Lowercases, strips a fixed set of phrases, rewrites a few words to digits or Latin letters,
     * then drops every character outside 0-9, a-z and Hangul. The longer number word is replaced
     * before the shorter word it contains, so it is not split.
     */
    private fun normalizeVoicePlaylistQuery(value: String): String = value.lowercase()
        .replace("샤이니로", "").replace("재생해줘", "").replace("재생해 줘", "").replace("틀어줘", "").replace("틀어 줘", "")
        .replace("이백", "200").replace("백", "100").replace("탑", "top").replace(Regex("[^0-9a-z가-힣]+"), "")

    /**
     * Exact match scores 1000. A candidate containing the query scores 700 plus the query length,
     * and a query containing the candidate scores 600 plus the candidate length. For example,
     * query "top100" inside "top100mix" scores 706.
     */
    private fun voicePlaylistMatchScore(query: String, candidate: String): Int = when {
        query == candidate -> 1000
        candidate.contains(query) -> 700 + query.length
        query.contains(candidate) -> 600 + candidate.length
        else -> 0
    }

    /**
     * Returns the manager to an empty queue. The generation bump makes any in-flight request for
     * the old queue drop its result.
     */
    private fun discardDormant() {
        dormantAudioStore.clear(); _dormantState.value = null; queue = emptyList(); index = -1; generation++
        shuffleOrder = mutableListOf(); shufflePos = -1; transientCurrentIndex = null; transientSequentialNextIndex = null; transientOriginPosition = null; pendingNextIndex = null; prefetch = null; prefetchAttemptedForTrackId = null
    }

    /**
     * The new order is anchored at the current track so that it keeps playing. Without a valid
     * index the order is cleared even when shuffle turns on.
     */
    fun toggleShuffle() {
        val newShuffle = !_options.value.shuffle
        _options.value = _options.value.copy(shuffle = newShuffle)
        resetShuffleOrder(if (index in queue.indices) index else 0, newShuffle && index in queue.indices)
        invalidateLookahead()
    }

    /**
     * Cycles 0, 1, 2, 0. saveState reports 1 as "all" and 2 as "one".
     */
    fun cycleRepeat() { _options.value = _options.value.copy(repeatMode = (_options.value.repeatMode + 1) % 3); invalidateLookahead() }

    fun previous() {
        // After more than 5 s of play, the current track restarts instead of the previous one
        // loading.
        if (state.value.positionMs > 5_000) return controller.seekTo(0)
        // Shuffle steps back through shuffleOrder. Sequential play stops at index 0 and does not
        // wrap.
        val prevIndex = (if (_options.value.shuffle) shuffleOrder.getOrNull(shufflePos - 1) else (index - 1).takeIf { it in queue.indices }) ?: return
        if (_options.value.shuffle) shufflePos -= 1
        invalidateLookahead(); playIndex(prevIndex)
    }

    /**
     * Called after any change to order, options or queue, so that a stale next index or prefetched
     * stream is not used.
     */
    private fun invalidateLookahead() { pendingNextIndex = null; prefetch = null; prefetchAttemptedForTrackId = null }
    internal fun advance(auto: Boolean) { scope.launch { advanceAsync(auto) } }

    /**
     * Only for "playlist" origins. It fetches the playlist again and rebuilds the queue when
     * contentVersion has changed, placing the current track so that playback continues.
     */
    private suspend fun refreshSystemPresetQueueIfNeeded() {
        val systemPresetKey = context.presetKey
        if (context.originType != "playlist") return
        val latest = when { systemPresetKey != null -> (playlistRepository.getSystemMusicPlaylist(systemPresetKey) as? Outcome.Ok)?.value; context.playlistId != null -> (playlistRepository.getMusicPlaylist(context.playlistId!!) as? Outcome.Ok)?.value; else -> null }
            ?: return
        if (latest.contentVersion == context.contentVersion) return
        // originalPosition is 1-based: index 3 gives 4, unless a transient origin is already
        // recorded.
        val current = queue.getOrNull(index); val originalPosition = transientOriginPosition ?: index.takeIf { it >= 0 }?.plus(1)
        // Keys of the real queue, leaving out the transient entry, for comparison with the
        // refreshed list.
        val oldRealKeys = queue.filterIndexed { i, _ -> i != transientCurrentIndex }.map { "${it.serverId ?: "home"}:${it.trackId}" }
        val refreshed = latest.tracks.filter { it.available }.mapNotNull { it.toQueueItem(it.albumThumbUrl) }; context = context.copy(contentVersion = latest.contentVersion)
        val termIndex = originalPosition?.minus(1)?.coerceAtLeast(0) ?: 0
        // Four cases follow. With no current item, the refreshed list replaces the queue. Under
        // shuffle with the same keys, the items are swapped but the order is kept. Sequentially,
        // if the same source sits at the old position, the current item is kept there. Otherwise
        // the current item is appended as transient. For example, with 10 refreshed items and old
        // position 4, it becomes index 10 and sequential play resumes at 4.
        val refreshedKeys = refreshed.map { "${it.serverId ?: "home"}:${it.trackId}" }
        when {
            current == null -> { queue = refreshed; index = if (queue.isEmpty()) -1 else termIndex.coerceIn(queue.indices); transientCurrentIndex = null; transientSequentialNextIndex = null; transientOriginPosition = null; if (queue.isNotEmpty()) resetShuffleOrder(index, _options.value.shuffle) }
            _options.value.shuffle && refreshedKeys == oldRealKeys && transientCurrentIndex == null -> queue = refreshed
            !_options.value.shuffle && termIndex in refreshed.indices && refreshed[termIndex].sourceKey == current.sourceKey -> {
                queue = refreshed.toMutableList().also { it[termIndex] = current }
                index = termIndex; transientCurrentIndex = null; transientSequentialNextIndex = null; transientOriginPosition = null
            }
            else -> { queue = refreshed + current; index = queue.lastIndex; transientCurrentIndex = index; transientSequentialNextIndex = termIndex + 1; transientOriginPosition = originalPosition; resetShuffleOrder(index, _options.value.shuffle) }
        }
        // Next and prefetch were computed against the old queue, so they are cleared.
        invalidateLookahead()
    }

    /**
     * Returns the next shuffle entry. When the order is used up under repeat all with more than
     * one item, it appends a new shuffled lap that leaves out the current index, so a track does
     * not play twice in a row at the lap boundary.
     */
    private fun appendShuffleLapIfNeeded(): Int? {
        shuffleOrder.getOrNull(shufflePos + 1)?.let { return it }
        if (_options.value.repeatMode != 1 || queue.size <= 1) return null
        shuffleOrder.addAll(queue.indices.filter { it != index }.shuffled())
        return shuffleOrder.getOrNull(shufflePos + 1)
    }

    /**
     * Reuses a cached pick that is still in range. Otherwise it computes one and caches it, so
     * that prefetchNextTrack and the later advance agree. Repeat-one picks the current index.
     */
    private fun ensureAutomaticNextIndex(): Int? {
        pendingNextIndex?.takeIf { it in queue.indices }?.let { return it }
        if (queue.isEmpty()) return null
        val options = _options.value
        pendingNextIndex = when {
            options.repeatMode == 2 -> index
            transientCurrentIndex == index && options.shuffle -> appendShuffleLapIfNeeded()
            transientCurrentIndex == index -> {
                val realQueueCount = queue.size - 1
                transientSequentialNextIndex?.takeIf { it in 0 until realQueueCount }
                    ?: if (options.repeatMode == 1 && realQueueCount > 0) 0 else null
            }
            options.shuffle && queue.size > 1 -> appendShuffleLapIfNeeded()
            index + 1 in queue.indices -> index + 1
            options.repeatMode == 1 -> 0
            else -> null
        }
        return pendingNextIndex
    }

    /**
     * Same rules as the automatic choice, but without the cache and without the repeat-one case,
     * so a user skip moves on even under repeat-one.
     */
    private fun chooseManualNextIndex(): Int? {
        if (queue.isEmpty()) return null
        val options = _options.value
        return when {
            transientCurrentIndex == index && options.shuffle -> appendShuffleLapIfNeeded()
            transientCurrentIndex == index -> {
                val realQueueCount = queue.size - 1
                transientSequentialNextIndex?.takeIf { it in 0 until realQueueCount }
                    ?: if (options.repeatMode == 1 && realQueueCount > 0) 0 else null
            }
            options.shuffle && queue.size > 1 -> appendShuffleLapIfNeeded()
            index + 1 in queue.indices -> index + 1
            options.repeatMode == 1 -> 0
            else -> null
        }
    }

    /**
     * Refreshes a playlist queue first, because the refresh can renumber indices. Then it picks
     * the next index and leaves the transient track, if any, before playing.
     */
    private suspend fun advanceAsync(auto: Boolean) {
        if (queue.isEmpty()) return
        refreshSystemPresetQueueIfNeeded(); if (queue.isEmpty()) return
        val nextIndex = if (auto) ensureAutomaticNextIndex() else chooseManualNextIndex()
        nextIndex ?: return
        // shufflePos moves forward only when the chosen index is the next shuffle entry. A
        // repeat-one replay leaves it unchanged.
        if (_options.value.shuffle && nextIndex != index && shuffleOrder.getOrNull(shufflePos + 1) == nextIndex) shufflePos += 1
        pendingNextIndex = null; playIndex(detachTransientCurrentIndex(nextIndex))
    }

    /**
     * On leaving the transient track, removes it from the queue and renumbers the target. With
     * queue size 11, transient 10 and next 4, the result is 4 in a 10-item queue; with transient 2
     * and next 5, the result is 4.
     */
    private fun detachTransientCurrentIndex(nextIndex: Int): Int {
        val transientIndex = transientCurrentIndex ?: return nextIndex
        if (nextIndex == transientIndex) return nextIndex
        val oldPosition = shufflePos
        queue = queue.toMutableList().also { it.removeAt(transientIndex) }
        if (shuffleOrder.isNotEmpty()) {
            // shuffleOrder loses the transient entry and shifts the later indices down, and
            // shufflePos counts the entries already consumed. For example, order [10,3,7] at
            // position 1 becomes [3,7] at position 0.
            val consumedBeforeTransient = shuffleOrder.take(oldPosition + 1).count { it != transientIndex }
            shuffleOrder = shuffleOrder.mapNotNull { item -> when { item == transientIndex -> null; item > transientIndex -> item - 1; else -> item } }.toMutableList()
            shufflePos = consumedBeforeTransient - 1
        }
        transientCurrentIndex = null; transientSequentialNextIndex = null; transientOriginPosition = null
        return if (nextIndex > transientIndex) nextIndex - 1 else nextIndex
    }

    fun clearPlaybackError() { _playbackError.value = null }
    /**
     * Reuses the current generation, so the result counts only if no other track has started
     * since.
     */
    fun retryLyrics() { queue.getOrNull(index)?.let { loadLyrics(it, generation) } }

    /**
     * Every track start goes through here. It marks the index current and bumps generation, then
     * either starts the cached prefetch or requests a playback decision. Lyrics load in parallel.
     */
    private fun playIndex(newIndex: Int) {
        val item = queue.getOrNull(newIndex) ?: return
        dormantAudioStore.clear(); _dormantState.value = null; index = newIndex; generation += 1
        val requestGeneration = generation
        // Unreachable server tracks are skipped before the controller starts loading.
        if (!isSourceReachable(item)) return skipUnavailable()
        val startPositionMs = nextStartPositionMs; nextStartPositionMs = 0L
        _lyrics.value = LyricsState.Loading
        // While the transient track plays, its old 1-based origin is reported as its position, and
        // the queue size leaves it out.
        val physicalPosition = transientOriginPosition?.minus(1) ?: newIndex
        val logicalSize = queue.size - if (transientCurrentIndex != null) 1 else 0
        controller.beginLoading(item, physicalPosition.coerceAtLeast(0), logicalSize.coerceAtLeast(1))
        val cachedPrefetch = prefetch?.takeIf { it.index == newIndex && it.trackId == item.trackId }
        prefetch = null; prefetchAttemptedForTrackId = null
        if (cachedPrefetch != null) {
            scope.launch { playCachedNext(requestGeneration, item, cachedPrefetch, newIndex, startPositionMs) }
        } else scope.launch {
            val quality = playbackPreferenceStore.musicQuality()
            val request = DecisionRequest(
                metadataItemId = item.trackId, partId = item.partId.takeIf { item.pinPart }, libraryViewId = item.libraryId, deviceId = deviceIdProvider(),
                platform = platformProvider(), clientApp = "android", clientProfile = clientProfileProvider(), musicBitrateCapKbps = quality.bitrateKbps
            )
            // A failed decision goes to handlePlaybackFailure, which skips server tracks and shows
            // an error for home tracks.
            val plan = when (val result = playbackRepository.decision(request, item.federatedId)) { is Outcome.Ok -> result.value; is Outcome.Err -> return@launch handlePlaybackFailure(item, result.error, requestGeneration) }
            // Checked again after the network call, because a newer playIndex may have run while
            // it was suspended.
            if (requestGeneration == generation) playMusicPlan(item, newIndex, startPositionMs, plan, requestGeneration)
        }
        loadLyrics(item, requestGeneration)
    }

    /**
     * Resolves the upcoming stream ahead of time. The result is kept only if no new track has
     * started and pendingNextIndex still points at the same index. Each failing step ends it
     * quietly.
     */
    internal fun prefetchNextTrack() {
        scope.launch {
            // Records which playing track this prefetch attempt belongs to.
            refreshSystemPresetQueueIfNeeded(); prefetchAttemptedForTrackId = state.value.item?.trackId
            val requestGeneration = generation
            val nextIndex = ensureAutomaticNextIndex() ?: return@launch
            val nextItem = queue.getOrNull(nextIndex) ?: return@launch
            val warmRequest = MusicPreviewRequest(
                nextItem.trackCode,
                nextItem.trackId,
                context.presetKey.takeIf { nextItem.serverId == null },
                context.contentVersion.takeIf { nextItem.serverId == null },
            )
            // Continues only when warming returns Ok(true).
            if ((playlistRepository.warmMusicPreview(warmRequest, nextItem.federatedId) as? Outcome.Ok)?.value != true) return@launch
            val quality = playbackPreferenceStore.musicQuality()
            val request = DecisionRequest(
                metadataItemId = nextItem.trackId, partId = nextItem.partId.takeIf { nextItem.pinPart }, libraryViewId = nextItem.libraryId, deviceId = deviceIdProvider(),
                platform = platformProvider(), clientApp = "android", clientProfile = clientProfileProvider(), musicBitrateCapKbps = quality.bitrateKbps
            )
            val plan = (playbackRepository.decision(request, nextItem.federatedId) as? Outcome.Ok)?.value ?: return@launch
            val resolved = (resolveMusicPlayback(nextItem, plan) as? Outcome.Ok)?.value ?: return@launch
            if (generation == requestGeneration && pendingNextIndex == nextIndex) prefetch = PrefetchedNext(nextIndex, nextItem.trackId, nextItem, resolved)
        }
    }

    /**
     * An unplayable plan is an error. A transcode plan needs a target bitrate, taken from the
     * transcode or from outputAudio, and then a transcode ticket. Otherwise the plan's
     * streamTicket is used, or a ticket is issued. When the plan has no playbackInfo, one is built
     * from its fields.
     */
    private suspend fun resolveMusicPlayback(item: AudioQueueItem, plan: DecisionResponse): Outcome<ResolvedPlayback> {
        if (plan.isUnplayable) return Outcome.Err(AppError.ServerMessage(plan.reasonText ?: "재생 가능한 음악이 없습니다."))
        val partId = plan.selected?.partId ?: item.partId
        val url = plan.transcode?.let {
            val target = it.targetBitrateKbps ?: plan.outputAudio?.bitrateKbps ?: return Outcome.Err(AppError.ServerMessage("서버가 음악 출력 비트레이트를 반환하지 않았습니다."))
            val ticket = when (val r = playbackRepository.issueMusicTranscodeTicket(partId, item.federatedId, item.libraryId)) { is Outcome.Ok -> r.value; is Outcome.Err -> return Outcome.Err(r.error) }
            val built = playbackRepository.buildMusicTranscodeUrl(partId, ticket, target, item.federatedId)
            when (built) { is Outcome.Ok -> built.value; is Outcome.Err -> return Outcome.Err(built.error) }
        } ?: run {
            val ticket = plan.streamTicket ?: when (val r = playbackRepository.issueTicket(partId, item.federatedId, plan.playbackContextToken, item.libraryId)) { is Outcome.Ok -> r.value; is Outcome.Err -> return Outcome.Err(r.error) }
            val built = playbackRepository.buildStreamUrl(partId, ticket, item.federatedId)
            when (built) { is Outcome.Ok -> built.value; is Outcome.Err -> return Outcome.Err(built.error) }
        }
        return Outcome.Ok(ResolvedPlayback(url, plan.decision, plan.playbackInfo ?: PlaybackInfoDto("music", if (plan.transcode != null) "transcode" else "direct", null, plan.isTranscoding, plan.transcodeReason, plan.sourceAudio, plan.outputAudio), partId))
    }

    private suspend fun playMusicPlan(item: AudioQueueItem, newIndex: Int, startPositionMs: Long, plan: DecisionResponse, requestGeneration: Int) {
        // Both this path and the prefetch path use resolveMusicPlayback, so a cached stream was
        // built the same way.
        val resolved = when (val result = resolveMusicPlayback(item, plan)) { is Outcome.Ok -> result.value; is Outcome.Err -> return handlePlaybackFailure(item, result.error, requestGeneration) }
        if (requestGeneration != generation) return
        playResolved(item, resolved.url, newIndex, startPositionMs, resolved.decision, resolved.playbackInfo, resolved.selectedPartId)
    }

    /**
     * Starts the controller, then starts reporting only when a report target resolves. The
     * callback invalidates the browse token when access was revoked and resolves a new target.
     */
    internal suspend fun playResolved(item: AudioQueueItem, streamUrl: String, newIndex: Int, startPositionMs: Long, decision: String, playbackInfo: PlaybackInfoDto?, selectedPartId: Long = item.partId) {
        controller.play(item, streamUrl, newIndex, queue.size, startPositionMs, playbackInfo)
        val target = resolveWsTarget(item.federatedId) ?: return
        wsReporter.start(target.baseUrl, target.token, selectedPartId, item.trackId, item.title, decision, platformProvider(), item.durationMs, mediaKind = "music", libraryViewId = item.libraryId, positionMs = startPositionMs) { revoked ->
            if (revoked) router.invalidateBrowseToken(item.federatedId)
            resolveWsTarget(item.federatedId)
        }
    }

    /**
     * Reports the 1-based position, or the transient origin, along with shuffle as a mode and
     * repeat as "all", "one" or "off". The full shuffle state is sent only when shuffle is on. A
     * duration of 0 or less is sent as null, and trackId is repeated only for server tracks.
     */
    internal fun saveState(playback: AudioPlaybackState) { val item = playback.item ?: return; scope.launch {
        playlistRepository.putMusicPlaybackState(MusicPlaybackStateRequest(item.trackCode, item.trackId, playback.positionMs, playback.durationMs.takeIf { it > 0 }, context.originType, context.playlistId, context.presetKey, context.originCode, context.originName, transientOriginPosition ?: index.takeIf { it >= 0 }?.plus(1), if (_options.value.shuffle) "shuffle" else "sequential", when (_options.value.repeatMode) { 1 -> "all"; 2 -> "one"; else -> "off" }, if (_options.value.shuffle) MusicShuffleState(shuffleOrder.toList(), shufflePos, queueKeys(), context.contentVersion) else MusicShuffleState(), context.contentVersion, null, null, item.serverId, item.trackId.takeIf { item.serverId != null }))
    } }

    /**
     * Every outcome checks generation, so lyrics of a track that was left meanwhile are never
     * shown. CancellationException is rethrown so that cancelling the coroutine still works.
     */
    private fun loadLyrics(item: AudioQueueItem, requestGeneration: Int) { scope.launch {
        val route = when (val resolved = router.resolve(item.federatedId)) {
            is Outcome.Err -> { if (requestGeneration == generation) _lyrics.value = LyricsState.Error(true); return@launch }
            is Outcome.Ok -> resolved.value
        }
        val lyricRefs = try {
            route.bundle.libraryApi.trackLyrics(item.libraryId, item.trackId).lyrics
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (requestGeneration == generation) _lyrics.value = LyricsState.Error(true)
            return@launch
        }
        // When several lyric entries exist, the one with the lowest id is used.
        val ref = lyricRefs.sortedBy { it.id }.firstOrNull()
        if (ref == null) { if (requestGeneration == generation) _lyrics.value = LyricsState.None; return@launch }
        val body = try {
            route.bundle.libraryApi.lyricBody(item.libraryId, item.trackId, ref.id)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (requestGeneration == generation) _lyrics.value = LyricsState.Error(true)
            return@launch
        }
        // Parsing runs on the Default dispatcher, away from the caller's thread.
        val parsed = withContext(Dispatchers.Default) { parseLyrics(body, item) }
        // Falls back to the reference's format when the body's format is blank.
        if (requestGeneration == generation) _lyrics.value = LyricsState.Ready(parsed, body.format.ifBlank { ref.format })
    } }
}
