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
import org.robolectric.android.controller.ServiceController

class TestEvnomexApplication : EvnomexApplication() {
    private lateinit var audioService: ServiceController<AudioPlaybackService>

    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        val component = ComponentName(this, AudioPlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        // The service is created at application start, before anything binds; on a device the
        // system creates it when it is first bound or started.
        audioService = Robolectric.buildService(AudioPlaybackService::class.java, intent).create()
        shadowOf(this).setComponentNameAndServiceForBindService(component, audioService.get().onBind(intent))
        super.onCreate()
    }

    // Robolectric ends each test's application here. The service is destroyed as on a device, which releases its media
    // session: media3 keeps session ids unique per class loader, and the next test in the sandbox shares this one.
    override fun onTerminate() {
        audioService.destroy()
        super.onTerminate()
    }
}
