/*
 * Serializable token payload, where scope defaults to empty and the expiry, read from expires_at,
 * may be absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BrowseTokenResponse(
    val token: String,
    val scope: String = "",
    @SerialName("expires_at") val expiresAt: String? = null,
)
