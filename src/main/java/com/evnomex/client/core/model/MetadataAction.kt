/*
 * Serializable action record nested in MetadataItem, decoded from snake_case keys.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding.
 */
@Serializable
data class MetadataAction(
    val type: String = "",
    val value: String? = null,
    @SerialName("refresh_url") val refreshUrl: String? = null,
)
