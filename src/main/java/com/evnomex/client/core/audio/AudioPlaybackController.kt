/*
 * Wraps a Media3 MediaController bound to AudioPlaybackService and exposes playback as a StateFlow
 * of AudioPlaybackState. The controller connects asynchronously at construction. Once it is
 * connected, a player listener and a 250 ms polling loop both rebuild the state through publish.
 * That state merges live player fields with the item, queue index, queue size and playback info
 * cached by beginLoading or play. Commands other than play do nothing until the connection
 * completes, while play waits for it.
 */
package com.evnomex.client.core.audio

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.evnomex.client.core.model.AudioQueueItem
import com.evnomex.client.core.model.PlaybackInfoDto
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AudioPlaybackController(
    context: Context,
    private val scope: CoroutineScope,
) {
    private val appContext = context.applicationContext
    private val _state = MutableStateFlow(AudioPlaybackState())
    val state: StateFlow<AudioPlaybackState> = _state.asStateFlow()

    /**
     * Connection starts as soon as the controller is built, and play awaits this directly so it
     * need not wait for the init coroutine.
     */
    private val controllerDeferred: Deferred<MediaController> = scope.async {
        connect()
    }

    /**
     * Null until connected, so toggle, pause, resume, stop, seekTo and close are silent no-ops
     * before then.
     */
    private var controller: MediaController? = null
    private var currentItem: AudioQueueItem? = null
    private var currentIndex = -1
    private var queueSize = 0
    private var currentPlaybackInfo: PlaybackInfoDto? = null
    private var onPlaybackError: ((PlaybackException) -> Unit)? = null

    init {
        scope.launch {
            val player = controllerDeferred.await()
            player.addListener(
                object : Player.Listener {
                    override fun onEvents(player: Player, events: Player.Events) {
                        publish(player)
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // State is refreshed before the callback runs, so a callback reading state
                        // sees the post-error player status.
                        publish(player)
                        onPlaybackError?.invoke(error)
                    }
                },
            )
            publish(player)
            // Assigned only after the listener is registered, so the polling loop starts
            // publishing only once events are also wired.
            controller = player
        }
        // Republish periodically so the playback position stays current.
        scope.launch {
            while (isActive) {
                controller?.let(::publish)
                delay(250)
            }
        }
    }

    fun setPlaybackErrorListener(listener: (PlaybackException) -> Unit) {
        onPlaybackError = listener
    }

    fun beginLoading(item: AudioQueueItem, index: Int, size: Int) {
        currentItem = item
        currentIndex = index
        queueSize = size
        currentPlaybackInfo = null
        // Built directly rather than through publish because the player has no item yet; duration
        // falls back to the item's own value, or 0 when that is null.
        _state.value = AudioPlaybackState(
            item = item,
            queueIndex = index,
            queueSize = size,
            isPlaying = false,
            isLoading = true,
            isReady = false,
            isEnded = false,
            positionMs = 0L,
            durationMs = item.durationMs ?: 0L,
            playbackInfo = null,
        )
    }

    fun cancelLoading() {
        // Only clears the flag; once connected, the next publish overwrites it with the player's
        // real buffering state.
        if (!_state.value.isLoading) return
        _state.value = _state.value.copy(isLoading = false)
    }

    suspend fun play(
        item: AudioQueueItem,
        streamUrl: String,
        index: Int,
        size: Int,
        startPositionMs: Long = 0L,
        playbackInfo: PlaybackInfoDto? = null,
    ) {
        // Stores the awaited controller so later calls work even if the init coroutine has not
        // assigned it yet.
        val player = controller ?: controllerDeferred.await().also { controller = it }
        currentItem = item
        currentIndex = index
        queueSize = size
        currentPlaybackInfo = playbackInfo
        val metadata = MediaMetadata.Builder()
            .setTitle(item.title)
            .setArtist(item.artist)
            .setAlbumTitle(item.album)
            .apply { item.artworkUrl?.let { setArtworkUri(Uri.parse(it)) } }
            .build()
        // Cache key depends on serverId (or "local" when null) and trackId, not the stream URL;
        // serverId "a" with track "7" gives "music:a:7" for every URL of that track.
        val mediaItem = MediaItem.Builder()
            .setUri(streamUrl)
            .setCustomCacheKey("music:${item.serverId ?: "local"}:${item.trackId}")
            .setMediaMetadata(metadata)
            .build()
        // A negative start position is clamped to 0.
        player.setMediaItem(mediaItem, startPositionMs.coerceAtLeast(0))
        player.prepare()
        player.play()
        publish(player)
    }

    fun toggle() {
        val player = controller ?: return
        if (player.isPlaying) player.pause() else player.play()
    }

    fun pause() {
        controller?.pause()
    }

    fun resume() {
        controller?.play()
    }

    fun stop() {
        controller?.stop()
    }

    fun close() {
        controller?.apply {
            stop()
            clearMediaItems()
        }
        currentItem = null
        currentIndex = -1
        queueSize = 0
        currentPlaybackInfo = null
        _state.value = AudioPlaybackState()
    }

    fun seekTo(positionMs: Long) {
        // An unknown duration is not positive, so only the lower bound applies; with duration
        // 60000, seekTo(90000) becomes 60000 and seekTo(-500) becomes 0.
        val duration = controller?.duration?.takeIf { it > 0 } ?: Long.MAX_VALUE
        controller?.seekTo(positionMs.coerceIn(0, duration))
    }

    private fun publish(player: Player) {
        val loading = player.playbackState == Player.STATE_BUFFERING
        val ready = player.playbackState == Player.STATE_READY
        val ended = player.playbackState == Player.STATE_ENDED
        val position = player.currentPosition.coerceAtLeast(0)
        // Uses the player's duration if positive, else the item's durationMs, else 0.
        val duration = player.duration.takeIf { it > 0 } ?: currentItem?.durationMs ?: 0L
        _state.value = AudioPlaybackState(
            item = currentItem,
            queueIndex = currentIndex,
            queueSize = queueSize,
            isPlaying = player.isPlaying,
            isLoading = loading,
            isReady = ready,
            isEnded = ended,
            positionMs = position,
            durationMs = duration,
            playbackInfo = currentPlaybackInfo,
        )
    }

    /**
     * Bridges the ListenableFuture from buildAsync into a suspend call, with the completion
     * listener running on the main thread. The isActive checks stop a cancelled continuation from
     * being resumed. Cancelling the coroutine cancels the pending future.
     */
    private suspend fun connect(): MediaController = suspendCancellableCoroutine { continuation ->
        val token = SessionToken(
            appContext,
            ComponentName(appContext, AudioPlaybackService::class.java),
        )
        val future = MediaController.Builder(appContext, token).buildAsync()
        future.addListener(
            {
                runCatching { future.get() }
                    .onSuccess { player -> if (continuation.isActive) continuation.resume(player) }
                    .onFailure { error -> if (continuation.isActive) continuation.cancel(error) }
            },
            ContextCompat.getMainExecutor(appContext),
        )
        continuation.invokeOnCancellation { future.cancel(true) }
    }
}
