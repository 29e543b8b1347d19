/*
 * Pairs a one-time code with its challenge token for serialization; trust_device is false unless
 * set.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TotpRequest(
    @SerialName("challenge_token") val challengeToken: String,
    val code: String,
    @SerialName("trust_device") val trustDevice: Boolean = false,
)
