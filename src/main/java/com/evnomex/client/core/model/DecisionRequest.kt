/*
 * Holds the serializable body of a decision request; each property maps to a snake_case JSON key
 * through SerialName, and only clientApp has no default.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four ids, device id, profile and both limits default to null, and platform defaults to
 * "general", so a caller passing only clientApp gets a valid request.
 */
@Serializable
data class DecisionRequest(
    @SerialName("metadata_item_id")
    val metadataItemId: Long? = null,
    @SerialName("part_id")
    val partId: Long? = null,
    @SerialName("library_view_id")
    val libraryViewId: Long? = null,
    @SerialName("view_item_id")
    val viewItemId: Long? = null,
    val platform: String = "general",
    @SerialName("client_app")
    val clientApp: String,
    @SerialName("device_id")
    val deviceId: String? = null,
    @SerialName("client_profile")
    val clientProfile: ClientProfilePayload? = null,
    @SerialName("music_bitrate_cap_kbps")
    val musicBitrateCapKbps: Int? = null,
    @SerialName("max_video_height")
    val maxVideoHeight: Int? = null,

)
