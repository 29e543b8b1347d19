/*
 * Models one subtitle track of a media part, with snake_case JSON keys mapped by SerialName.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id, mediaPartId and source; omitted fields take their defaults, so playable
 * is true.
 */
@Serializable
data class SubtitleTrack(
    val id: Long,
    @SerialName("media_part_id") val mediaPartId: Long,
    val source: String,
    @SerialName("lang_code") val langCode: String? = null,
    val forced: Boolean = false,
    val sdh: Boolean = false,
    val format: String? = null,
    @SerialName("stream_index") val streamIndex: Int? = null,
    val label: String? = null,
    val playable: Boolean = true,
)
