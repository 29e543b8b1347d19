package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Marker represents a typed time range.
 */
@Serializable
data class Marker(
    /** Marker type */
    val type: String,
    
    /** Start time in milliseconds */
    @SerialName("start_ms")
    val startMs: Long,
    
    /** End time in milliseconds */
    @SerialName("end_ms")
    val endMs: Long,
    
    /** Source of marker data (optional) */
    val source: String? = null,
    
    /** Sort order (optional) */
    @SerialName("sort_order")
    val sortOrder: Int? = null
)
