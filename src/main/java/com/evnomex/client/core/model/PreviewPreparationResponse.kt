/*
 * Decodes a preview preparation reply; every field has a default, so absent JSON keys fall back.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Key preview_allowed fills previewAllowed, defaulting to false.
 */
@Serializable
data class PreviewPreparationResponse(
    val ok: Boolean = true,
    @SerialName("preview_allowed")
    val previewAllowed: Boolean = false,
    val warmed: Boolean = false,
    val status: String? = null,
)
