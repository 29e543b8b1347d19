/*
 * Holds one federated server entry for kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes as reachable, not remote, with no
 * libraries.
 */
@Serializable
data class FederatedServerDto(
    @SerialName("server_name") val serverName: String = "",
    @SerialName("base_url") val baseUrl: String? = null,
    val remote: Boolean = false,
    val reachable: Boolean = true,
    val libraries: List<FederatedLibraryDto> = emptyList(),
)
