package com.evnomex.client.core.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the current video session (or `null` if none) and the presentation it is
 * in.
 */
class VideoSessionController() {
    private val _session = MutableStateFlow<VideoSessionRequest?>(null)
    val session: StateFlow<VideoSessionRequest?> = _session.asStateFlow()

    private val _presentation = MutableStateFlow(VideoPresentation.FULL)
    val presentation: StateFlow<VideoPresentation> = _presentation.asStateFlow()

    /** Asks to open an item: starts in FULL. */
    fun start(request: VideoSessionRequest) {
        // Presentation is set before the session so that anything reacting to the new session
        // already reads FULL.
        _presentation.value = VideoPresentation.FULL
        _session.value = request
    }

    /**
     * Swaps the playing video without touching the presentation.
     */
    fun replace(request: VideoSessionRequest) {
        // Without a session this is ignored, so only start can open playback.
        if (_session.value == null) return  // no playback to swap
        _session.value = request
    }

    /** Collapses to MINI, if there is a session. */
    fun minimize() {
        // Together with close, this keeps presentation FULL whenever there is no session.
        if (_session.value != null) _presentation.value = VideoPresentation.MINI
    }

    /** Expands to full screen. */
    fun expand() {
        _presentation.value = VideoPresentation.FULL
    }

    /**
     * Goes up one step (MINI→MEDIUM→FULL).
     */
    fun cycleUp() {
        _presentation.value = when (_presentation.value) {
            VideoPresentation.MINI -> VideoPresentation.MEDIUM
            VideoPresentation.MEDIUM -> VideoPresentation.FULL
            // FULL is the top step; cycling never wraps back to MINI.
            VideoPresentation.FULL -> VideoPresentation.FULL
        }
    }

    /** Closes the session and puts the presentation back to FULL. */
    fun close() {
        _session.value = null
        _presentation.value = VideoPresentation.FULL
    }
}
