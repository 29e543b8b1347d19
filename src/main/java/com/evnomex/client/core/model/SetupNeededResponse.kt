/*
 * Serializable reply with setup_needed and setup_mode; absent keys decode as false and "login".
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetupNeededResponse(
    @SerialName("setup_needed") val setupNeeded: Boolean = false,
    @SerialName("setup_mode") val setupMode: String = "login",
)
