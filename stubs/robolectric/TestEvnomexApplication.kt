/*
 * The app's Application as Robolectric starts it (robolectric.properties names it). Robolectric is
 * the Android host here, and two things of a device are missing from it: the key store, for which
 * the in-memory stand-in is installed before the app builds its graph, and the binding of the
 * app's own AudioPlaybackService, which is created and handed to bindService as a device would.
 * Everything else is the app's own.
 */
package com.evnomex.client

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.evnomex.client.core.audio.AudioPlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TestEvnomexApplication : EvnomexApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        val component = ComponentName(this, AudioPlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(AudioPlaybackService::class.java, intent).create().get()
        shadowOf(this).setComponentNameAndServiceForBindService(component, service.onBind(intent))
        super.onCreate()
    }
}
