/*
 * Holds one show's catalogue data as it is decoded from JSON, with snake_case keys mapped onto
 * Kotlin property names.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title are required when decoding; every other property has a default (null, an empty
 * list or zero), so payloads that omit those keys still decode.
 */
@Serializable
data class ShowSummary(
    val id: Long,
    val title: String,
    @SerialName("sort_title") val sortTitle: String? = null,
    val year: Int? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    val summary: String? = null,
    val tagline: String? = null,
    @SerialName("metadata_code") val metadataCode: String? = null,
    @SerialName("show_ids") val showIds: List<Long> = emptyList(),
    @SerialName("added_at") val addedAt: String? = null,
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("season_count") val seasonCount: Int = 0,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
    // JVM-transient fields; kotlinx.serialization still encodes them.
    @kotlin.jvm.Transient val preferredSeasonNumber: Int? = null,
    @kotlin.jvm.Transient val preferredEpisodeNumber: Int? = null
)
