/*
 * Sends a ticket together with device and app names under snake_case keys; none of the fields has
 * a default, so all must be given.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TvLoginRedeemRequest(
    val ticket: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("app_name") val appName: String,
)
