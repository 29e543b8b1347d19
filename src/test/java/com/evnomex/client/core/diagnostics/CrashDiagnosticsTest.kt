/*
 * Checks that an exception escaping a background thread leaves a crash report that can be read
 * back from the application.
 */
package com.evnomex.client.core.diagnostics

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The app installs the handler once a process (install() acts once per loaded class), so this test
 * asks for a sandbox of its own (its own instrumented package), where the app's start installs it
 * for this test's application as a fresh process would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.evnomex.client.core.diagnostics"])
class CrashDiagnosticsTest {
    @Test
    fun uncaughtExceptionLeavesAReport() {
        val app = RuntimeEnvironment.getApplication()
        // join waits for the thread to end, so the uncaught-exception handler has run before the
        // report is read.
        Thread({ throw IllegalStateException("boom in worker") }, "crashing-worker").apply { start(); join() }
        val report = CrashDiagnostics.lastReport(app)!!
        // The report must name both the thread and the exception class with its message, and the
        // whole report serves as the failure message.
        assertTrue(report, "thread=crashing-worker" in report && "IllegalStateException: boom in worker" in report)
    }
}
