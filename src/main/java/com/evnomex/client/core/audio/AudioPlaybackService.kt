/*
 * Runs an ExoPlayer inside a media session service, streaming through a disk cache and replaying a
 * failed audio track once with the FFmpeg decoder. onCreate builds the cache, the player and a
 * codec selector that reads forcedFfmpegAudioMime, which the error listener sets. A noisy-audio
 * receiver and an output-device callback share resumeWhenOutputReturns to pause when output is
 * lost and resume when a private output returns. Each item transition resets the retry state for a
 * new item and restarts a delayed background pre-cache of the track. Controllers see a
 * QueueAwarePlayer wrapper that routes next and previous to AudioPlaybackBridge.manager when one
 * is set.
 */
package com.evnomex.client.core.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import java.util.concurrent.Future

@OptIn(UnstableApi::class)
class AudioPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null
    private var exoPlayer: ExoPlayer? = null
    /**
     * Volatile because the codec selector runs on the player's playback thread, while
     * onPlayerError writes this on the application thread.
     */
    @Volatile
    private var forcedFfmpegAudioMime: String? = null
    /**
     * Limits the FFmpeg retry to one per item; cleared only when the item's identity in
     * retryMediaId changes.
     */
    private var ffmpegAudioRetryApplied = false
    /**
     * Identity of the current item: its mediaId if not blank, otherwise its URI string, or null
     * when there is no item.
     */
    private var retryMediaId: String? = null
    private lateinit var audioManager: AudioManager
    /**
     * Set only when the noisy broadcast paused playing or about-to-play audio; cleared once a
     * resume is attempted or ruled out.
     */
    private var resumeWhenOutputReturns = false
    /**
     * One worker thread, so at most one pre-cache job runs, and each transition cancels the
     * previous one.
     */
    private val trackCacheExecutor = Executors.newSingleThreadExecutor()
    private var trackCacheWriter: CacheWriter? = null
    private var trackCacheFuture: Future<*>? = null
    private lateinit var audioCache: SimpleCache
    private lateinit var audioCacheDataSourceFactory: CacheDataSource.Factory

    /**
     * The player is built with setHandleAudioBecomingNoisy(false), so this receiver does the
     * pausing itself and records that it did.
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
            val player = exoPlayer ?: return
            // playWhenReady counts too, so a player still buffering toward playback is also paused
            // and later resumed.
            if (player.isPlaying || player.playWhenReady) {
                resumeWhenOutputReturns = true
                player.pause()
            }
        }
    }

    private val outputDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            if (!resumeWhenOutputReturns) return
            // Only headsets, BLE, HDMI and USB outputs trigger a resume; a returning built-in
            // speaker does not.
            val anyPrivateOutput = addedDevices.any { device -> device.isPrivatePlaybackOutput() }
            if (!anyPrivateOutput) return
            val player = exoPlayer ?: return
            // A dormant manager clears the flag, so no later device arrival restarts playback.
            if (AudioPlaybackBridge.manager?.isDormant() == true) {
                resumeWhenOutputReturns = false
                return
            }
            if (player.currentMediaItem == null) {
                resumeWhenOutputReturns = false
                return
            }
            resumeWhenOutputReturns = false
            player.play()
        }
    }

    /**
     * Intercepts voice searches: if any requested item carries a search query, the first one goes
     * to the manager and no items are added; otherwise the items pass through unchanged. If the
     * manager is null, the query is dropped and still nothing is added.
     */
    private val voiceSearchCallback = object : MediaSession.Callback {
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            val searchQuery = mediaItems.firstNotNullOfOrNull { it.requestMetadata.searchQuery }
            if (searchQuery == null) return Futures.immediateFuture(mediaItems)
            AudioPlaybackBridge.manager?.playFromVoiceSearch(searchQuery)
            return Futures.immediateFuture(mutableListOf())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Least-recently-used eviction caps the cache at 512 × 1024 × 1024 = 536,870,912 bytes.
        audioCache = SimpleCache(
            File(cacheDir, "current_audio_tracks"),
            LeastRecentlyUsedCacheEvictor(512L * 1024L * 1024L),
            StandaloneDatabaseProvider(this),
        )
        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache read error fall back to the upstream source
        // instead of failing playback.
        audioCacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(audioCache)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(this))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        // Hides platform decoders for a MIME type that already failed, so the FFmpeg renderer is used instead.
        val codecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            if (forcedFfmpegAudioMime != null && forcedFfmpegAudioMime == mimeType) {
                // With no platform decoders listed, the FFmpeg extension renderer is left to
                // handle this MIME type.
                emptyList()
            } else {
                MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            }
        }
        // Extension mode ON puts FFmpeg after the platform renderers, so it is only picked when
        // the selector hides platform decoders; decoder fallback lets a failed decoder
        // initialisation try the next one.
        val renderersFactory = DefaultRenderersFactory(this)
            .setMediaCodecSelector(codecSelector)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // Passing true makes the player manage audio focus; noisy handling stays off because
        // noisyReceiver covers it.
        val player = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(audioCacheDataSourceFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(false)
            .build()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val nextRetryId = mediaItem?.mediaId?.takeIf { it.isNotBlank() } ?: mediaItem?.localConfiguration?.uri?.toString()
                // setMediaItem in the retry below also fires a transition, but with the same
                // identity, so the forced MIME and retry flag survive it.
                if (retryMediaId != nextRetryId) {
                    retryMediaId = nextRetryId
                    forcedFfmpegAudioMime = null
                    ffmpegAudioRetryApplied = false
                }
                // A null item only cancels the running pre-cache, because cacheCurrentTrack
                // returns before starting a new one.
                cacheCurrentTrack(mediaItem)
            }

            override fun onPlayerError(error: PlaybackException) {
                val playbackError = error as? ExoPlaybackException ?: return
                val failedFormatMime = playbackError.rendererFormat?.sampleMimeType ?: return
                // Only audio formats qualify, and only once per item, so a second failure under
                // FFmpeg is left to surface.
                if (!MimeTypes.isAudio(failedFormatMime) || ffmpegAudioRetryApplied) return
                if (!FfmpegLibrary.isAvailable() || !FfmpegLibrary.supportsFormat(failedFormatMime)) return

                val currentItem = player.currentMediaItem ?: return
                // Clamped to 0 so a negative position is never used.
                val resumePositionMs = player.currentPosition.coerceAtLeast(0L)
                val shouldResume = player.playWhenReady
                ffmpegAudioRetryApplied = true
                forcedFfmpegAudioMime = failedFormatMime
                Log.w("EvnomexAudio", "Retrying audio with FFmpeg mime=$failedFormatMime")
                // Setting the item again and preparing rebuilds renderers, so the codec selector
                // is consulted again and now hides the failed type.
                player.setMediaItem(currentItem)
                player.prepare()
                // A failure at position 0 skips the seek; one at 42,000 ms resumes there.
                if (resumePositionMs > 0L) {
                    player.seekTo(resumePositionMs)
                }
                player.playWhenReady = shouldResume
            }
        })
        exoPlayer = player
        // Fails with a NullPointerException if the service has no AudioManager.
        audioManager = getSystemService(AudioManager::class.java)!!
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // A null handler delivers device callbacks on the main looper.
        audioManager.registerAudioDeviceCallback(outputDeviceCallback, null)
        // The session and its controllers get the wrapper, not exoPlayer directly.
        val queuePlayer = QueueAwarePlayer(player)
        session = MediaSession.Builder(this, queuePlayer)
            .setCallback(voiceSearchCallback)
            .build()
    }

    /**
     * Cancels any previous pre-cache, then fetches the new track into the cache under its custom
     * cache key, the same key DefaultMediaSourceFactory gives playback requests, so later reads
     * hit the prefetched data. Items without a local configuration or without a custom cache key
     * are not prefetched.
     */
    private fun cacheCurrentTrack(mediaItem: MediaItem?) {
        trackCacheWriter?.cancel()
        trackCacheFuture?.cancel(true)
        trackCacheWriter = null
        trackCacheFuture = null
        val localConfig = mediaItem?.localConfiguration ?: return
        val key = localConfig.customCacheKey ?: return
        val dataSource = audioCacheDataSourceFactory.createDataSource()
        val dataSpec = DataSpec.Builder()
            .setUri(localConfig.uri)
            .setKey(key)
            .build()
        // No temporary buffer or progress listener is supplied.
        val writer = CacheWriter(dataSource, dataSpec, null, null)
        trackCacheWriter = writer
        trackCacheFuture = trackCacheExecutor.submit {
            // Cancellation, interruption and I/O errors are swallowed; the track simply stays
            // partly cached.
            runCatching {
                // The 1.2 s delay lets rapid skipping cancel jobs before they download anything;
                // cancel(true) interrupts this sleep.
                Thread.sleep(1_200L)
                writer.cache()
            }
        }
    }

    /**
     * BLE headset and speaker types exist only from Android 12 (S), so they are checked only
     * there.
     */
    private fun AudioDeviceInfo.isPrivatePlaybackOutput(): Boolean =
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_HDMI ||
            type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            } else {
                false
            }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return session
    }

    /**
     * Cancels caching first and shuts the executor so no writer touches the cache after
     * audioCache.release below.
     */
    override fun onDestroy() {
        trackCacheWriter?.cancel()
        trackCacheFuture?.cancel(true)
        trackCacheExecutor.shutdownNow()
        // Guards against onDestroy running after a failure in onCreate left these properties
        // unset.
        if (::audioManager.isInitialized) {
            audioManager.unregisterAudioDeviceCallback(outputDeviceCallback)
        }
        // unregisterReceiver throws if the receiver was never registered, so the failure is
        // ignored.
        runCatching { unregisterReceiver(noisyReceiver) }
        resumeWhenOutputReturns = false
        session?.run {
            // This player is the QueueAwarePlayer, whose release reaches the wrapped ExoPlayer.
            player.release()
            release()
            session = null
        }
        exoPlayer = null
        if (::audioCache.isInitialized) {
            audioCache.release()
        }
        super.onDestroy()
    }

    /**
     * Makes controllers always offer next and previous, and sends those requests to the manager.
     */
    private class QueueAwarePlayer(
        player: Player,
    ) : ForwardingPlayer(player) {
        private val alwaysAvailableCommands = setOf(
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        )

        /**
         * Adds the four seek commands to whatever the wrapped player currently allows.
         */
        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon()
                .apply { alwaysAvailableCommands.forEach { add(it) } }
                .build()

        override fun isCommandAvailable(command: Int): Boolean =
            command in alwaysAvailableCommands || super.isCommandAvailable(command)

        /**
         * The wrapped player reports its own commands to listeners, and the session passes those on
         * to controllers, so each listener is handed this player's commands instead.
         */
        override fun addListener(listener: Player.Listener) {
            super.addListener(withOwnCommands(listener))
        }

        override fun removeListener(listener: Player.Listener) {
            super.removeListener(withOwnCommands(listener))
        }

        /**
         * Every Player.Listener method has a default body, so the wrapper forwards them all by
         * reflection; wrappers of one listener are equal, so removeListener finds the added one.
         */
        private fun withOwnCommands(listener: Player.Listener): Player.Listener =
            Proxy.newProxyInstance(Player.Listener::class.java.classLoader, arrayOf(Player.Listener::class.java), CommandsHandler(listener)) as Player.Listener

        /**
         * Inner class, so availableCommands reads this wrapper's override, including the added
         * seek commands.
         */
        private inner class CommandsHandler(val listener: Player.Listener) : InvocationHandler {
            /**
             * equals matches another proxy wrapping the same listener, and hashCode follows the
             * listener; every other call is forwarded, unwrapping InvocationTargetException so the
             * listener's own exception propagates.
             */
            override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
                "onAvailableCommandsChanged" -> listener.onAvailableCommandsChanged(availableCommands)
                "equals" -> (args?.get(0)?.takeIf { Proxy.isProxyClass(it.javaClass) }?.let(Proxy::getInvocationHandler) as? CommandsHandler)?.listener == listener
                "hashCode" -> listener.hashCode()
                else -> try { method.invoke(listener, *args.orEmpty()) } catch (e: InvocationTargetException) { throw e.targetException }
            }
        }

        /**
         * Always true so controllers keep the buttons enabled; what next and previous actually do
         * is decided in seekToNext and seekToPrevious.
         */
        override fun hasNextMediaItem(): Boolean = true

        override fun hasPreviousMediaItem(): Boolean = true

        /**
         * Falls back to the wrapped player's own queue when no manager is registered.
         */
        override fun seekToNext() {
            val manager = AudioPlaybackBridge.manager
            if (manager == null) {
                super.seekToNext()
                return
            }
            manager.next()
        }

        override fun seekToPrevious() {
            val manager = AudioPlaybackBridge.manager
            if (manager == null) {
                super.seekToPrevious()
                return
            }
            manager.previous()
        }

        /**
         * Item-level skips take the same route as seekToNext, so both paths reach the manager.
         */
        override fun seekToNextMediaItem() {
            seekToNext()
        }

        override fun seekToPreviousMediaItem() {
            seekToPrevious()
        }
    }
}
