/*
 * Carries a serializable record of a feature's availability, accessibility and enabled flags, plus
 * the source count, the source server's id, UUID and name, and a remote flag.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so fields missing from decoded input become false, zero or null;
 * the snake_case keys map to camelCase properties through SerialName.
 */
@Serializable
data class FeatureAccess(
    val available: Boolean = false,
    val accessible: Boolean = false,
    @SerialName("source_count") val sourceCount: Int = 0,
    val enabled: Boolean = false,
    @SerialName("source_server_id") val sourceServerId: Long? = null,
    @SerialName("source_server_uuid") val sourceServerUuid: String? = null,
    @SerialName("source_server_name") val sourceServerName: String? = null,
    val remote: Boolean = false,
)
