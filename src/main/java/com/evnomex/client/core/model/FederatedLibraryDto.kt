package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire shape of a federated library entry. */
@Serializable
data class FederatedLibraryDto(
    val id: Long,
    val name: String = "",
    val type: String = "movie",
    @SerialName("season_display_mode") val seasonDisplayMode: String = "hide_single",
    @SerialName("music_home") val musicHome: String? = null,
    @SerialName("federated_id") val federatedId: String,
    val remote: Boolean = false,
)
