/*
 * The app's Application as Robolectric starts it (robolectric.properties names it). Robolectric is
 * the Android host here, and two things of a device are missing from it: the key store, for which
 * the in-memory stand-in is installed before the app builds its graph, and the binding of the
 * app's own AudioPlaybackService, which is created and handed to bindService as a device would
 * (and destroyed when the next test's application starts, as a device ends it with its process,
 * so that its media session is released). Everything else is the app's own.
 */
package com.evnomex.client

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.evnomex.client.core.audio.AudioPlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class TestEvnomexApplication : EvnomexApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        val component = ComponentName(this, AudioPlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        previousService?.destroy()
        val controller = Robolectric.buildService(AudioPlaybackService::class.java, intent).create()
        previousService = controller
        val service = controller.get()
        shadowOf(this).setComponentNameAndServiceForBindService(component, service.onBind(intent))
        super.onCreate()
    }

    private companion object {
        var previousService: ServiceController<AudioPlaybackService>? = null
    }
}
