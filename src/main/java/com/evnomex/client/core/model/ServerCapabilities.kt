/*
 * Holds server-reported capabilities decoded with kotlinx.serialization; defaults let absent
 * fields still decode.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the payload omits ticket_ttl_sec, the ticket lifetime defaults to 3600 seconds.
 */
@Serializable
data class ServerCapabilities(
    @SerialName("server_name")
    val serverName: String? = null,
    val version: String? = null,
    val features: Map<String, Boolean> = emptyMap(),
    @SerialName("feature_access")
    val featureAccess: FeatureAccessMap? = null,
    @SerialName("ticket_ttl_sec")
    val ticketTtlSec: Int = 3600,
) {
    /**
     * A missing key counts as disabled, the same as an explicit false.
     */
    fun isEnabled(feature: String): Boolean = features[feature] == true
}
