/*
 * The app's Application as Robolectric starts it (robolectric.properties names it): installs the
 * in-memory key store stand-in before the app builds its graph. Everything else is the app's own.
 */
package com.evnomex.client

class TestEvnomexApplication : EvnomexApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}
