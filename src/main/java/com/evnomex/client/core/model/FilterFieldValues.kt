/*
 * One filter field decoded from JSON, with its choice values and rating sources.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys take the defaults, so valuesLoaded becomes true.
 */
@Serializable
data class FilterFieldValues(
    val key: String,
    val label: String,
    val values: List<String> = emptyList(),
    @SerialName("values_loaded") val valuesLoaded: Boolean = true,
    @SerialName("rating_sources") val ratingSources: List<RatingSourceInfo> = emptyList(),
)
