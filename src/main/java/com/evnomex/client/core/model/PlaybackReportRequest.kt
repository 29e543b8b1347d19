/*
 * Holds one playback report as a kotlinx-serializable record that maps camelCase properties to
 * snake_case keys, covering a part id, optional device, player and position details, and error
 * fields.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only partId must be given; every other field defaults to null except errorKind, which falls back
 * to "unknown".
 */
@Serializable
data class PlaybackReportRequest(
    @SerialName("part_id") val partId: Long,
    @SerialName("metadata_item_id") val metadataItemId: Long? = null,
    @SerialName("device_id") val deviceId: String? = null,
    val platform: String? = null,
    val player: String? = null,
    @SerialName("decision_mode") val decisionMode: String? = null,
    @SerialName("error_kind") val errorKind: String = "unknown",
    @SerialName("error_code") val errorCode: String? = null,
    @SerialName("error_detail") val errorDetail: String? = null,
    @SerialName("position_ms") val positionMs: Long? = null,
    @SerialName("client_profile") val clientProfile: ClientProfilePayload? = null,
)
