/*
 * Installs CrashDiagnostics before the AppGraph is constructed, then keeps the graph on the
 * application instance where MainActivity reads it.
 */
package com.evnomex.client

import android.app.Application
import com.evnomex.client.core.diagnostics.CrashDiagnostics
import com.evnomex.client.di.AppGraph

/**
 * The process-wide start: installs crash capture and owns the one AppGraph that every screen shares.
 */
open class EvnomexApplication : Application() {
    /**
     * Assigned only in onCreate; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        CrashDiagnostics.install(this)
        graph = AppGraph(this)
    }
}
