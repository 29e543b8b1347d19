/*
 * Holds the settings for one playback as an immutable value. Only streamUrl must be given, and
 * every other field has a default (empty list or map, zero, false or null), so a caller sets just
 * what applies.
 */
package com.evnomex.client.core.model

import com.evnomex.client.core.playback.CloudDirectSession

/**
 * As a data class it compares by all fields and offers copy, so one field, such as
 * startPositionMs, can be changed while the rest are kept.
 */
data class PlaybackSpec(
    val streamUrl: String,
    val sideloadSubtitles: List<SideloadSub> = emptyList(),
    val startPositionMs: Long = 0L,
    val preferSoftwareDecode: Boolean = false,
    val title: String? = null,
    val preferredAudioLang: String? = null,
    val preferredSubtitleLang: String? = null,
    val defaultSubtitleIndex: Int? = null,
    val selectedPartId: Long? = null,
    val decisionMode: String? = null,
    val positionOffsetMs: Long = 0L,
    val knownDurationMs: Long? = null,
    val seekByRestart: Boolean = false,
    val streamMimeType: String? = null,
    val hlsSessionId: String? = null,
    val hlsSessionTicket: String? = null,
    val httpHeaders: Map<String, String> = emptyMap(),
    val cloudDirectPending: Boolean = false,
    val cloudDirectSession: CloudDirectSession? = null,
    val playbackContextToken: String? = null,
    val libraryViewId: Long? = null,
    val viewItemId: Long? = null,
    val playbackInfo: PlaybackInfoDto? = null,
    val availableVideoHeights: List<Int> = emptyList(),
)
