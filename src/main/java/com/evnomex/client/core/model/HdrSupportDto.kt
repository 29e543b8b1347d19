/*
 * Holds serializable flags for four HDR formats; missing JSON keys default to false, and two flags
 * use snake_case key names.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HdrSupportDto(
    val hdr10: Boolean = false,
    @SerialName("hdr10_plus") val hdr10Plus: Boolean = false,
    @SerialName("dolby_vision") val dolbyVision: Boolean = false,
    val hlg: Boolean = false
)
