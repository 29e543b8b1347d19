/*
 * Carries a required part id and millisecond position plus optional playback details, as a
 * kotlinx.serialization type whose keys use snake_case names.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only partId and positionMs must be given; every other field defaults to null and is left out of
 * the output unless the Json instance encodes defaults.
 */
@Serializable
data class ProgressRequest(
    @SerialName("part_id") val partId: Long,
    @SerialName("position_ms") val positionMs: Long,
    @SerialName("metadata_item_id") val metadataItemId: Long? = null,
    @SerialName("duration_ms") val durationMs: Long? = null,
    val state: String? = null,
    @SerialName("audio_track") val audioTrack: String? = null,
    @SerialName("subtitle_id") val subtitleId: Long? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    @SerialName("playback_context_token") val playbackContextToken: String? = null,
    @SerialName("client_session_id") val clientSessionId: String? = null,
    @SerialName("watched_ms") val watchedMs: Long? = null,
)
