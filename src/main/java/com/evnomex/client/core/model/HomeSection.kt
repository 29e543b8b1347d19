/*
 * Deserializes a titled section holding a list of items, which defaults to empty when absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeSection(
    val id: Long,
    val title: String,
    val items: List<HomeSectionItem> = emptyList(),
    @SerialName("federated_id") val federatedId: String? = null,
) {
    /**
     * Prefixes the id with its federated origin, so federatedId "abc" with id 5 gives "abc:5",
     * while a null federatedId gives "local:5".
     */
    val sourceKey: String
        get() = "${federatedId ?: "local"}:$id"
}
