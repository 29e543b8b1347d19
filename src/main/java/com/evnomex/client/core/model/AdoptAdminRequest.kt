/*
 * Serializable request carrying a source URL with an optional username, password, challenge token
 * and TOTP code; three of these fields use snake_case names when encoded.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdoptAdminRequest(
    @SerialName("source_url") val sourceUrl: String,
    val username: String? = null,
    val password: String? = null,
    @SerialName("source_challenge_token") val sourceChallengeToken: String? = null,
    @SerialName("totp_code") val totpCode: String? = null,
)
