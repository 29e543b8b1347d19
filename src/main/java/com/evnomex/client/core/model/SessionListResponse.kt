/*
 * Wraps device sessions; a missing list decodes as empty.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionListResponse(
    val sessions: List<DeviceSession> = emptyList(),
)
