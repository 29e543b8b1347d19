package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One signed-in device from GET auth/sessions; [id] is what DELETE auth/sessions/{session_id}
 * takes.
 */
@Serializable
data class DeviceSession(
    val id: Long,
    @SerialName("device_name") val deviceName: String? = null,
    @SerialName("app_name") val appName: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val current: Boolean = false,
)
