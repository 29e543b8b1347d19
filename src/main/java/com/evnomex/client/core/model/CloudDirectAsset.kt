/*
 * Holds one cloud-direct asset record for kotlinx.serialization; snake_case JSON keys map to
 * camelCase properties, and every property has a default, so absent keys still decode.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudDirectAsset(
    @SerialName("asset_id") val assetId: String? = null,
    val revision: String? = null,
    @SerialName("content_length") val contentLength: Long? = null,
    val container: String? = null,
    @SerialName("accept_ranges") val acceptRanges: Boolean = false,
    @SerialName("byte_identity_verified") val byteIdentityVerified: Boolean = false,
)
