package com.evnomex.client.core.model

/**
 * The feature IDs the server can advertise as enabled. Used to gate UI affordances
 * by server capability, e.g. show downloads / Continue-Watching controls only when
 * the server supports them.
 */
object Features {
    // Streaming / playback negotiation.
    const val STREAM_TICKET = "stream_ticket"
    /**
     * These strings must match the IDs the server advertises exactly. Renaming a value breaks
     * gating even if the constant name stays the same.
     */
    const val PLAYBACK_DECISION = "playback_decision"
    const val DIRECT_PLAY_PROXY = "direct_play_proxy"
    const val TRANSCODE_HLS = "transcode_hls"
    const val VIDEO_TRANSCODE = "video_transcode"
    const val AUDIO_TRANSCODE = "audio_transcode"
    const val REMUX = "remux"
    const val WEBSOCKET_PLAYBACK = "websocket_playback"
    const val PLAYBACK_SESSIONS = "playback_sessions"
    const val PLAYBACK_PROGRESS = "playback_progress"
    const val PLAYBACK_REPORT = "playback_report"

    // Sync / playback-listing screens.
    const val CONTINUE_WATCHING = "continue_watching"
    /** Per-row X to remove an item from Continue Watching — gate the button on it. */
    const val CONTINUE_WATCHING_REMOVE = "continue_watching_remove"
    const val MARKERS = "markers"

    // Optional capability — only surface the control when the server supports it.
    const val DOWNLOADS = "downloads"
    /**
     * Subtitle support and raw subtitle access are advertised as separate IDs, so check the one
     * the control actually needs.
     */
    const val SUBTITLES = "subtitles"
    const val SUBTITLE_RAW = "subtitle_raw"
    const val LIVE_TV = "live_tv"
}
