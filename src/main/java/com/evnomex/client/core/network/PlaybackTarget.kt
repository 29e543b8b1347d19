package com.evnomex.client.core.network

/** Base URL and token used for playback. */
class PlaybackTarget(val baseUrl: String, val token: String)
