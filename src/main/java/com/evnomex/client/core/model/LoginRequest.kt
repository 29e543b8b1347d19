/*
 * Login credentials plus device and app names, which serialize under the keys device_name and
 * app_name.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("app_name") val appName: String,
)
