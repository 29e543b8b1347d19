/*
 * Decoded login reply that may carry a session token, a require_totp flag and challenge tokens;
 * every field has a default, so absent keys decode to null or false instead of failing.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String? = null,
    @SerialName("user_id") val userId: String? = null,
    val username: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("require_totp") val requireTotp: Boolean = false,
    @SerialName("challenge_token") val challengeToken: String? = null,
    @SerialName("source_challenge_token") val sourceChallengeToken: String? = null,
)
