/*
 * Connects the Android activity to the shared graph and to VideoPipBridge. onCreate registers two
 * bridge callbacks, and onDestroy removes them. Both callbacks rebuild the picture-in-picture
 * parameters from the bridge's current playing flag, so the toggle button always matches the
 * latest state. Key events pass through two playback guards before normal dispatch. PiP mode
 * changes are reported back to the bridge. Each PiP button is a broadcast PendingIntent to
 * VideoPipActionReceiver that carries one bridge action string.
 */
package com.evnomex.client

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.evnomex.client.core.design.MaruTheme
import com.evnomex.client.core.design.ThemeMode
import com.evnomex.client.core.playback.VideoPipActionReceiver
import com.evnomex.client.core.playback.VideoPipBridge
import com.evnomex.client.feature.playback.TvConfirmKeyReleaseGuard
import com.evnomex.client.feature.playback.TvRemoteKeyRouter
import com.evnomex.client.feature.tv.TvAppRoot
import com.evnomex.client.shared.ui.LocalAppGraph

/**
 * The launcher activity: shows TvAppRoot inside MaruTheme with the app's graph, hands remote keys to
 * the playback key guards first, and enters picture-in-picture for VideoPipBridge.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The graph is set in EvnomexApplication.onCreate, which runs before any activity's
        // onCreate, so the lateinit is initialised here.
        val graph = (application as EvnomexApplication).graph
        // Both lambdas capture this activity and call pipParams afresh each time, so the
        // play/pause icon and title reflect the playing flag at the moment of the request.
        VideoPipBridge.requestEnter = { enterPictureInPictureMode(pipParams()) }
        VideoPipBridge.requestRefresh = { setPictureInPictureParams(pipParams()) }
        setContent {
            // ThemeMode.BLACK is shown until the store emits its first value.
            val themeMode by graph.themePreferenceStore.themeMode.collectAsState(initial = ThemeMode.BLACK)
            MaruTheme(themeMode = themeMode) {
                CompositionLocalProvider(LocalAppGraph provides graph) {
                    TvAppRoot(graph)
                }
            }
        }
    }

    /**
     * Short-circuit order: the confirm-release guard sees every key first, then the remote router.
     * Only keys that both leave unconsumed reach the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        TvConfirmKeyReleaseGuard.consume(event) ||
            TvRemoteKeyRouter.dispatch(event) ||
            super.dispatchKeyEvent(event)

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving with Home or Recents enters PiP only while the bridge reports playback as
        // playing; paused playback just leaves.
        if (VideoPipBridge.playing.value) VideoPipBridge.enter()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Tells the bridge when the window enters or leaves PiP, including when the user expands
        // it back to full screen.
        VideoPipBridge.setInPip(isInPictureInPictureMode)
    }

    override fun onDestroy() {
        // The bridge callbacks are cleared before super.onDestroy, so the bridge no longer calls
        // into this destroyed activity.
        VideoPipBridge.requestEnter = null
        VideoPipBridge.requestRefresh = null
        super.onDestroy()
    }

    private fun pipParams(): PictureInPictureParams {
        val playing = VideoPipBridge.playing.value
        val actions = listOf(
            pipAction(VideoPipBridge.ACTION_BACK, android.R.drawable.ic_media_rew, "뒤로"),
            pipAction(
                VideoPipBridge.ACTION_TOGGLE,
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (playing) "일시정지" else "재생",
            ),
            pipAction(VideoPipBridge.ACTION_FORWARD, android.R.drawable.ic_media_ff, "앞으로"),
        )
        // Fixed 16:9 window whose actions run back, toggle, forward in that order.
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(actions)
            .build()
    }

    private fun pipAction(action: String, icon: Int, title: String): RemoteAction {
        val intent = Intent(this, VideoPipActionReceiver::class.java).setAction(action)
        // The request code derives from the action string, so each button gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT reuses that PendingIntent whenever the params are
        // rebuilt.
        val pending = PendingIntent.getBroadcast(
            this,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return RemoteAction(Icon.createWithResource(this, icon), title, title, pending)
    }
}
