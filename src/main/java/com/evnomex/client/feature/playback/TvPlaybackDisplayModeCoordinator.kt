/*
 * For Dolby Vision sources of at least 2160 lines, this picks a UHD display mode that supports
 * Dolby Vision and sets it as the window's preferred display mode. Both preselect and attach go
 * through the same request path. The singleton keeps the mode it last asked for and the preferred
 * mode that was in place before, and restore puts that earlier mode back and clears both. Each
 * choice is cached in shared preferences, keyed by the display's mode set and by whether the
 * source frame rate is fractional.
 */
package com.evnomex.client.feature.playback

import android.app.Activity
import android.util.Log
import android.view.Display
import com.evnomex.client.core.model.PlaybackInfoDto
import com.evnomex.client.core.model.PlaybackSpec
import kotlin.math.abs

object TvPlaybackDisplayModeCoordinator {
    /**
     * Set to the chosen mode id on each switch; cleared only by restore.
     */
    private var requestedModeId: Int? = null
    private var restoreModeId: Int? = null

    fun preselect(activity: Activity, playbackInfo: PlaybackInfoDto?) {
        request(activity, playbackInfo)
    }

    fun attach(activity: Activity, spec: PlaybackSpec): Int? {
        return request(activity, spec.playbackInfo)
    }

    fun pendingRestoreModeId(): Int? = restoreModeId

    fun restore(activity: Activity, restoreId: Int) {
        // The attributes are assigned back through the setter so the window applies the new
        // preferred mode.
        activity.window.attributes = activity.window.attributes.also { it.preferredDisplayModeId = restoreId }
        restoreModeId = null
        requestedModeId = null
    }

    private fun request(activity: Activity, playbackInfo: PlaybackInfoDto?): Int? {
        val display = activity.windowManager.defaultDisplay ?: return null
        val info = playbackInfo ?: return null
        val source = info.sourceVideo ?: return null
        // Falls back to the digits after the last 'x' in resolution, e.g. "3840x2160" gives 2160.
        val sourceHeight = source.resolutionClass
            ?: source.resolution?.substringAfterLast('x')?.filter(Char::isDigit)?.toIntOrNull()
            ?: return null
        val hdr = source.hdrFormat.orEmpty()
        // The checks ignore case and match substrings, so any hdrFormat containing "dv" counts.
        val isDolbyVision = hdr.contains("dolby", true) ||
            hdr.contains("dovi", true) ||
            hdr.contains("dv", true)
        if (sourceHeight < 2160 || !isDolbyVision) return null

        val uhdDolbyVisionModes = display.supportedModes.filter { mode ->
            mode.physicalWidth >= 3840 &&
                mode.physicalHeight >= 2160 &&
                mode.supportedHdrTypes.contains(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION)
        }
        if (uhdDolbyVisionModes.isEmpty()) return null

        // 23.976 gives 0.976 > 0.01, so it is fractional; 24.0 and a null fps count as integer.
        val sourceFractional = source.fps?.let { fps ->
            kotlin.math.abs(fps - fps.toInt()) > 0.01
        } ?: false
        // The fingerprint changes whenever the UHD Dolby Vision mode list changes, so a cached
        // choice only applies to the same set of modes.
        val cacheKey = run {
            val fingerprint = uhdDolbyVisionModes
                .sortedBy { it.modeId }
                .joinToString("|") { "${it.modeId}:${it.physicalWidth}x${it.physicalHeight}@${it.refreshRate}" }
                .hashCode()
            "dv_uhd_v2_${fingerprint}_${if (sourceFractional) "frac" else "int"}"
        }
        val prefs = activity.getSharedPreferences("tv_display_modes", Activity.MODE_PRIVATE)
        // A missing key reads as 0, and cachedMode stays null unless a listed mode has that id.
        val cachedModeId = prefs.getInt(cacheKey, 0)
        val cachedMode = uhdDolbyVisionModes.firstOrNull { it.modeId == cachedModeId }

        val highestRefresh = uhdDolbyVisionModes.maxOf { it.refreshRate }
        // Keeps every mode within 0.2 Hz of the top rate, e.g. both 59.94 and 60 when the top rate
        // is 60.
        val candidates = uhdDolbyVisionModes.filter { abs(it.refreshRate - highestRefresh) < 0.2f }

        val sourceFps = source.fps
        // Takes the mode nearest to the source fps and keeps it only if it is within 0.2 Hz, e.g.
        // a 24 fps source against a 23.976 Hz mode.
        val exactFpsMatch = sourceFps
            ?.let { fps -> uhdDolbyVisionModes.minByOrNull { abs(it.refreshRate - fps) } }
            ?.takeIf { abs(it.refreshRate - sourceFps!!) < 0.2f }

        // A cached mode skips all of the rules below.
        val selected = cachedMode ?: when {
            // When the display can't reach even 50 Hz, take the exact FPS match
            highestRefresh < 50f && exactFpsMatch != null -> exactFpsMatch
            // Several modes share the refresh rate: prefer the one whose fractional rate matches
            sourceFps != null && candidates.size > 1 -> candidates.minByOrNull { mode ->
                if ((kotlin.math.abs(mode.refreshRate - mode.refreshRate.toInt()) > 0.01f) == sourceFractional) 0 else 1
            }
            else -> candidates.firstOrNull()
        } ?: return null

        if (cachedMode == null) {
            prefs.edit().putInt(cacheKey, selected.modeId).apply()
        }
        // This mode was already requested and a restore target is pending.
        if (requestedModeId == selected.modeId && restoreModeId != null) {
            return restoreModeId
        }
        if (display.mode.modeId == selected.modeId) {
            return null  // Display is already on the right mode, no trigger needed
        }
        val previousPreferredMode = activity.window.attributes.preferredDisplayModeId
        // Captured only on the first switch, so later requests don't overwrite it with a mode this
        // code set itself.
        if (restoreModeId == null) restoreModeId = previousPreferredMode
        requestedModeId = selected.modeId
        activity.window.attributes = activity.window.attributes.also {
            it.preferredDisplayModeId = selected.modeId
        }
        Log.i(
            "MaruDisplayMode",
            "request mode=${selected.modeId} ${selected.physicalWidth}x${selected.physicalHeight}@${selected.refreshRate} " +
                "sourceFps=${source.fps} hdr=${source.hdrFormat} cached=${cachedMode != null}"
        )
        // The caller keeps this id and passes it to restore.
        return restoreModeId
    }
}
