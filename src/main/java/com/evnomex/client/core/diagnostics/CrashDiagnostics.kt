/*
 * Records failures into one text file under filesDir/diagnostics. It captures uncaught exceptions
 * in this process and, on API 30 and later, the newest abnormal exit of an earlier process that
 * ActivityManager reports. install runs once per process: it first scans past exits, then chains a
 * default uncaught-exception handler in front of the existing one. A SharedPreferences timestamp
 * remembers the newest system exit already written, so each one is persisted only once. If that
 * exit lands within a minute of the file's last write, it is appended to the existing crash report
 * as a confirmation instead of replacing it.
 */
package com.evnomex.client.core.diagnostics

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/** Captures crashes and abnormal prior-process exits to app-private diagnostics storage. */
object CrashDiagnostics {
    private const val TAG = "EvnomexCrash"
    private const val PREFS_NAME = "crash_diagnostics"
    private const val LAST_CAPTURED_EXIT = "last_captured_exit_timestamp"
    /**
     * Upper bound on system-trace characters kept, 65,536, so a large trace cannot bloat the
     * report.
     */
    private const val MAX_SYSTEM_TRACE_CHARS = 64 * 1024
    /**
     * Guards install so the handler is never wrapped around itself by repeated calls.
     */
    private val installed = AtomicBoolean(false)

    fun reportFile(context: Context): File =
        File(context.applicationContext.filesDir, "diagnostics")
            .resolve("last_uncaught_crash.txt")

    /**
     * Gives null when the file is missing, cannot be read, or holds only whitespace.
     */
    fun lastReport(context: Context): String? = runCatching {
        reportFile(context).takeIf(File::isFile)?.readText()
    }.getOrNull()?.takeIf { it.isNotBlank() }

    fun clearLastReport(context: Context) {
        runCatching { reportFile(context).delete() }
    }

    fun install(application: Application) {
        // The atomic compareAndSet lets exactly one caller proceed, even when install is called
        // from several threads.
        if (!installed.compareAndSet(false, true)) return
        // Runs before the new handler is set, so past exits are recorded first.
        logPreviousProcessExits(application)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val stack = StringWriter().also { writer ->
                    PrintWriter(writer).use(throwable::printStackTrace)
                }.toString()
                val report = buildString {
                    appendLine("time=${Date()}")
                    appendLine("thread=${thread.name}")
                    appendLine("sdk=${Build.VERSION.SDK_INT}")
                    appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
                    append(stack)
                }
                // writeText fails if the parent directory does not exist, so the directory is
                // created first.
                File(application.filesDir, "diagnostics").mkdirs()
                reportFile(application).writeText(report)
                Log.e(TAG, "Uncaught exception on ${thread.name}", throwable)
            }
            // With a previous handler, control passes on so it can run its usual termination.
            // Without one, the process kills itself so it does not keep running after the uncaught
            // exception.
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                Process.killProcess(Process.myPid())
            }
        }
    }

    private fun logPreviousProcessExits(application: Application) {
        // getHistoricalProcessExitReasons exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val activityManager = application.getSystemService(ActivityManager::class.java) ?: return@runCatching
            val exits = activityManager
                .getHistoricalProcessExitReasons(application.packageName, 0, 16)
            exits.forEach { info ->
                Log.i(
                    TAG,
                    "previousExit reason=${info.reason} status=${info.status} " +
                        "timestamp=${info.timestamp} importance=${info.importance} " +
                        "pssKb=${info.pss} rssKb=${info.rss} description=${info.description}",
                )
            }
            val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Defaults to 0 on the first run, so every abnormal exit qualifies.
            val lastCaptured = prefs.getLong(LAST_CAPTURED_EXIT, 0L)
            // For example, with a CRASH at t=1000, a LOW_MEMORY exit at t=2000 and
            // lastCaptured=1500, only t=2000 passes the filter and is chosen. When nothing
            // qualifies, the bare return leaves the whole function because runCatching is inline.
            val newestAbnormal = exits.asSequence()
                .filter { it.timestamp > lastCaptured && isAbnormalExit(it) }
                .maxByOrNull { it.timestamp } ?: return
            persistSystemExit(application, newestAbnormal)
            // The timestamp is stored only after persistSystemExit returns, so if writing throws,
            // the same exit is tried again on the next launch.
            prefs.edit().putLong(LAST_CAPTURED_EXIT, newestAbnormal.timestamp).apply()
        }.onFailure { Log.w(TAG, "Unable to read previous process exit reasons", it) }
    }

    /**
     * Only the listed reasons count as abnormal; every other code returns false and is never
     * persisted.
     */
    private fun isAbnormalExit(info: ApplicationExitInfo): Boolean = when (info.reason) {
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_OTHER,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> true
        else -> false
    }

    private fun persistSystemExit(application: Application, info: ApplicationExitInfo) {
        val trace = runCatching {
            // The stream can be null, for example when the system kept no trace for this exit;
            // that yields null and then an empty trace.
            info.traceInputStream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                val buffer = CharArray(4096)
                buildString {
                    // Each read is limited to the space left. At length 63,488 the request becomes
                    // min(4096, 2048) = 2048, so the text stops exactly at the cap.
                    while (length < MAX_SYSTEM_TRACE_CHARS) {
                        val count = reader.read(buffer, 0, minOf(buffer.size, MAX_SYSTEM_TRACE_CHARS - length))
                        // A non-positive count, including -1 at end of stream, ends the loop.
                        if (count <= 0) break
                        append(buffer, 0, count)
                    }
                }
            }
        }.getOrNull().orEmpty()
        val report = buildString {
            appendLine("type=system_process_exit")
            appendLine("time=${Date(info.timestamp)}")
            appendLine("sdk=${Build.VERSION.SDK_INT}")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("reason=${exitReasonName(info.reason)} (${info.reason})")
            appendLine("status=${info.status}")
            appendLine("importance=${info.importance}")
            appendLine("pssKb=${info.pss}")
            appendLine("rssKb=${info.rss}")
            appendLine("description=${info.description.orEmpty()}")
            if (trace.isNotBlank()) {
                appendLine("--- system trace ---")
                append(trace)
            }
        }
        val destination = reportFile(application)
        destination.parentFile?.mkdirs()
        val existing = runCatching { destination.takeIf(File::isFile)?.readText() }.getOrNull()
        // Merges only when a non-blank report exists and was modified within 60 s of the exit
        // time. A handler report written 1 s after a crash exit is kept, with this record
        // appended; otherwise the file is overwritten.
        val content = if (
            !existing.isNullOrBlank() &&
            destination.isFile &&
            abs(destination.lastModified() - info.timestamp) < 60_000L
        ) {
            "${existing.trimEnd()}\n\n--- process exit confirmation ---\n$report"
        } else {
            report
        }
        // A write failure here is not caught locally. It reaches the caller's runCatching, which
        // logs it and skips the timestamp update.
        destination.writeText(content)
    }

    /**
     * Gives the label written beside the numeric code; codes not listed become UNKNOWN.
     */
    private fun exitReasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        else -> "UNKNOWN"
    }
}
