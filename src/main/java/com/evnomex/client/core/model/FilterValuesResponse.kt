/*
 * Wraps the list of filter fields; a missing key gives an empty list.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FilterValuesResponse(
    val fields: List<FilterFieldValues> = emptyList(),
)
