/*
 * Decodes a live token reply, mapping snake_case keys to properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only token and base_url are required; a missing scope decodes as live.
 */
@Serializable data class LiveTokenResponse(val token: String, val scope: String = "live", @SerialName("expires_at") val expiresAt: String? = null, @SerialName("base_url") val baseUrl: String, @SerialName("server_name") val serverName: String? = null)
