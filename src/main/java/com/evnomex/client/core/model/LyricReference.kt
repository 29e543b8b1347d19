package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

/**
 * Reference to a lyric file.
 * Holds a reference to where the lyric file can be fetched from.
 */
@Serializable
data class LyricReference(
    /** The lyric file/format ID */
    val id: Long,
    
    /** File format */
    val format: String = "",
    
    /** Download URL or path (may be null) */
    val source: String? = null,
    
    /** Whether this lyric file is available */
    val available: Boolean = true
)
