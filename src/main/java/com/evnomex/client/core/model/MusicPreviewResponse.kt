/*
 * Data model for a music preview reply, decoded with kotlinx.serialization, mapping snake_case
 * keys onto these properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to true for ok, false for the other
 * flags, or null.
 */
@Serializable
data class MusicPreviewResponse(
    val ok: Boolean = true,
    @SerialName("preview_allowed") val previewAllowed: Boolean = false,
    val warmed: Boolean = false,
    val stale: Boolean = false,
    val status: String? = null,
    @SerialName("content_version") val contentVersion: Long? = null,
)
