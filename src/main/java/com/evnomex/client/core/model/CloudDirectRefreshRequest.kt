/*
 * Defines a kotlinx.serialization request body whose snake_case keys map onto camelCase
 * properties. Every field except reason is optional and defaults to null.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * reason falls back to "scheduled" when the caller gives none.
 */
@Serializable
data class CloudDirectRefreshRequest(
    @SerialName("playback_context_token") val playbackContextToken: String? = null,
    @SerialName("credential_generation") val credentialGeneration: String? = null,
    @SerialName("reason") val reason: String = "scheduled",
    @SerialName("upstream_status") val upstreamStatus: Int? = null,
    @SerialName("upstream_error") val upstreamError: String? = null,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    @SerialName("library_section_id") val librarySectionId: Long? = null,
)
