/*
 * Holds a track's source ids, all optional and defaulting to null, serialized under snake_case
 * keys.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MusicTrackSource(
    @SerialName("server_id") val serverId: Long? = null,
    @SerialName("federated_id") val federatedId: String? = null,
    @SerialName("track_id") val trackId: Long? = null,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
) {
    /**
     * Yields federatedId only when serverId is non-null; otherwise null, even if federatedId is
     * set.
     */
    fun routingId(): String? = if (serverId != null) federatedId else null
}
