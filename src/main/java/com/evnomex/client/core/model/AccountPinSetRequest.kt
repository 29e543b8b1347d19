/*
 * Serializable body pairing a PIN with its confirmation, serialized as confirm_pin.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountPinSetRequest(
    val pin: String,
    @SerialName("confirm_pin") val confirmPin: String,
)
