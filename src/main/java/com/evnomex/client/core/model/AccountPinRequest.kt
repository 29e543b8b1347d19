/*
 * Serializable body holding a single PIN string, which may be null.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountPinRequest(
    val pin: String? = null,
)
