/*
 * Serializable source record for a video item, reading snake_case JSON keys into fields that are
 * all optional.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VideoItemSource(
    @SerialName("server_id") val serverId: Long? = null,
    @SerialName("server_uuid") val serverUuid: String? = null,
    @SerialName("federated_id") val federatedId: String? = null,
) {
    /**
     * Gives federatedId only when serverId is set, so federatedId "a" with a null serverId yields
     * null.
     */
    fun routingId(): String? = if (serverId != null) federatedId else null
}
