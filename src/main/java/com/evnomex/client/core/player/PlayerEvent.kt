package com.evnomex.client.core.player

sealed interface PlayerEvent {
    data object Buffering : PlayerEvent
    data object RenderedFirstFrame : PlayerEvent
    /**
     * Both fields are nullable, and message defaults to null when not given.
     */
    data class Error(val cause: String?, val message: String? = null) : PlayerEvent
    data class TrackChanged(val kind: String) : PlayerEvent
}
