/*
 * Shows a full-screen trailer on a black box. youtubeVideoId decides the player: a link it takes
 * an id from plays in a WebView running an IFrame-player page, and any other link plays in
 * ExoPlayer. Neither player view takes focus. Instead, each registers a key handler with
 * TvRemoteKeyRouter inside a DisposableEffect, under its own remembered owner object. The YouTube
 * handler runs scripts that call the functions the page puts on window, and the direct handler
 * calls the player's seek and play methods. The close card is the only focus target, and it asks
 * for focus one frame after first composition.
 */
package com.evnomex.client.feature.tv

import android.annotation.SuppressLint
import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.evnomex.client.feature.playback.TvRemoteKeyRouter

/**
 * Full-screen trailer. YouTube links play in a WebView through the IFrame player, other links in
 * ExoPlayer. The close button or Back calls [onClose]; play/pause and left/right seeking come
 * through [TvRemoteKeyRouter].
 */
@Composable
internal fun TvTrailerOverlay(url: String, onClose: () -> Unit) {
    // The requester is remembered so that the close card and the launched effect use the same
    // instance.
    val closeFocus = remember { FocusRequester() }
    BackHandler(onBack = onClose)
    LaunchedEffect(Unit) {
        // Waiting one frame lets the card compose and attach its focusRequester before focus is
        // requested; if no node is attached yet, requestFocus throws, and runCatching swallows
        // that.
        withFrameNanos {}
        runCatching { closeFocus.requestFocus() }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Keyed on url, so the link is parsed again only when it changes; null, for an unparsable
        // or non-YouTube link, sends playback to ExoPlayer.
        val youtubeId = remember(url) { youtubeVideoId(url) }
        if (youtubeId != null) TvYoutubeTrailer(youtubeId) else TvDirectTrailer(url)
        // Placed after the player so it draws on top in the Box; a 44 dp square with a 22 dp
        // corner comes out as a circle.
        TvFocusableCard(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).padding(18.dp).size(44.dp).focusRequester(closeFocus),
            corner = 22.dp,
            content = ComposableSingletonsTvTrailerOverlayKt.closeButtonContent,
        )
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun TvYoutubeTrailer(videoId: String) {
    val context = LocalContext.current
    // Keyed on videoId: a new id builds a new WebView, and the DisposableEffect keyed on the view
    // then runs its result for the old one.
    val webView = remember(videoId) {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            // Lets the page's autoplay and its playVideo in onReady start without a tap on the
            // screen.
            settings.mediaPlaybackRequiresUserGesture = false
            // Keys stay with Compose; the remote reaches the page through the router below.
            isFocusable = false
            setBackgroundColor(android.graphics.Color.BLACK)
            loadDataWithBaseURL("https://www.youtube.com", youtubeTrailerPage(videoId), "text/html", "utf-8", null)
        }
    }
    DisposableEffect(webView) { TvYoutubeWebViewDisposable(webView) }
    // The lambda is wrapped in a State so that a key arriving later reads the latest lambda, while
    // the router registration below is made only once per owner.
    val handler = rememberUpdatedState<(KeyEvent) -> Boolean> { event ->
        val script = when (event.keyCode) {
            // Each script checks first that its window function exists, so a key pressed before
            // the page script has run does nothing instead of throwing in the page.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> "window.evnomexToggle && window.evnomexToggle();"
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> "window.evnomexSeek && window.evnomexSeek(-10);"
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "window.evnomexSeek && window.evnomexSeek(10);"
            else -> null
        }
        // Only the first down event of a press runs a script, so holding right seeks 10 seconds
        // once, and the up event runs nothing.
        if (script != null && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            webView.evaluateJavascript(script, null)
        }
        // Mapped keys report handled on down, repeat and up alike, so the whole press counts as
        // consumed; all other keys return false.
        script != null
    }
    // A plain object whose identity marks this registration with the router; it is remembered
    // without a key, so it lasts across recompositions.
    val owner = remember { Any() }
    DisposableEffect(owner) {
        TvRemoteKeyRouter.install(owner, TvYoutubeRemoteKeyHandler(handler)::handle)
        TvYoutubeRemoteDisposable(owner)
    }
    // The factory hands back the remembered WebView rather than building one, so the view on
    // screen is the one the key scripts run in.
    AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
}

@Composable
private fun TvDirectTrailer(url: String) {
    val context = LocalContext.current
    // Prepares the item and sets playWhenReady, so playback starts as soon as enough is buffered;
    // a new url builds a new player.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) { TvDirectTrailerPlayerDisposable(player) }
    val owner = remember { Any() }
    // Also keyed on player, so a new url reinstalls the handler with a lambda that captures the
    // new player.
    DisposableEffect(owner, player) {
        TvRemoteKeyRouter.install(owner) { event ->
            val handled = when (event.keyCode) {
                // All seven keys count as handled on both down and up, even the events that
                // trigger no action.
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> true
                else -> false
            }
            if (handled && event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    // Seeks run on every down event, auto-repeats included, so holding left or
                    // right keeps stepping by ExoPlayer's seek increments; play/pause toggles only
                    // on repeat 0, so holding it does not flip back and forth.
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> player.seekBack()
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> player.seekForward()
                    else -> if (event.repeatCount == 0) {
                        if (player.isPlaying) player.pause() else player.play()
                    }
                }
            }
            handled
        }
        TvDirectRemoteDisposable(owner)
    }
    AndroidView(
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                this.player = player
                // With no built-in controller and no focus on the view, remote keys reach playback
                // only through the router handler.
                useController = false
                isFocusable = false
                // The buffering spinner shows whenever the player is buffering.
                setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/** The video id of a youtube.com / youtu.be link, or null for any other link. */
private fun youtubeVideoId(url: String): String? {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    val host = uri.host?.lowercase() ?: return null
    val segments = uri.pathSegments
    // The chosen id keeps only letters, digits, '-' and '_', and a blank result becomes null; for
    // example "ab'c" gives "abc". This matters because the id is spliced between single quotes in
    // the page script.
    return when {
        // For youtu.be the id is the first path segment, so youtu.be/abc?t=5 gives "abc".
        host == "youtu.be" || host.endsWith(".youtu.be") -> segments.firstOrNull()
        // The v query parameter wins. Otherwise the id is the segment after embed, shorts or v, so
        // /shorts/abc gives "abc", and a path ending in /embed gives null.
        host == "youtube.com" || host.endsWith(".youtube.com") || host == "youtube-nocookie.com" || host.endsWith(".youtube-nocookie.com") ->
            uri.getQueryParameter("v")
                ?: segments.indexOfFirst { it == "embed" || it == "shorts" || it == "v" }
                    .takeIf { it >= 0 }
                    ?.let { segments.getOrNull(it + 1) }
        else -> null
    }?.filter { it.isLetterOrDigit() || it == '-' || it == '_' }?.takeIf { it.isNotBlank() }
}

/** IFrame-player page; window.evnomexPause is what TvYoutubeWebViewDisposable calls on close. */
private fun youtubeTrailerPage(videoId: String): String = """
<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width, initial-scale=1">
<style>html,body,#player{margin:0;width:100%;height:100%;background:#000;overflow:hidden}</style></head>
<body><div id="player"></div>
<script>
var player = null;
function onYouTubeIframeAPIReady() {
  player = new YT.Player('player', {
    width: '100%', height: '100%', videoId: '$videoId',
    playerVars: { autoplay: 1, controls: 0, rel: 0, playsinline: 1, modestbranding: 1 },
    events: { onReady: function (e) { e.target.playVideo(); } }
  });
}
window.evnomexPause = function () { if (player && player.pauseVideo) player.pauseVideo(); };
window.evnomexToggle = function () {
  if (!player || !player.getPlayerState) return;
  if (player.getPlayerState() === 1) player.pauseVideo(); else player.playVideo();
};
window.evnomexSeek = function (seconds) {
  if (player && player.getCurrentTime) player.seekTo(Math.max(0, player.getCurrentTime() + seconds), true);
};
</script>
<script src="https://www.youtube.com/iframe_api"></script>
</body></html>
"""
