/*
 * Holds a pairing ticket with its base URL; baseUrl is serialized under the key base_url.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TvPairingDelivery(
    @SerialName("base_url") val baseUrl: String,
    val ticket: String,
)
