/*
 * Routes remote key events to a single handler that is installed process-wide. A later install
 * replaces the earlier one. Uninstall clears the handler only if the same owner instance is still
 * registered. Dispatch returns false when no handler is installed.
 */
package com.evnomex.client.feature.playback

import android.util.Log
import android.view.KeyEvent

object TvRemoteKeyRouter {
    private var handler: ((KeyEvent) -> Boolean)? = null
    private var owner: Any? = null

    fun install(owner: Any, handler: (KeyEvent) -> Boolean) {
        TvRemoteKeyRouter.owner = owner
        TvRemoteKeyRouter.handler = handler
        Log.d("MaruRemote", "router install owner=${System.identityHashCode(owner)}")
    }

    fun uninstall(owner: Any) {
        if (TvRemoteKeyRouter.owner === owner) {
            TvRemoteKeyRouter.owner = null
            handler = null
            Log.d("MaruRemote", "router uninstall owner=${System.identityHashCode(owner)}")
        }
    }

    fun dispatch(event: KeyEvent): Boolean = handler?.invoke(event) == true
}
