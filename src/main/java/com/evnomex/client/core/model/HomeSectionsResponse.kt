/*
 * Serializable response holding home sections; if the payload omits the sections field, it decodes
 * as an empty list.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HomeSectionsResponse(
    val sections: List<HomeSection> = emptyList(),
)
