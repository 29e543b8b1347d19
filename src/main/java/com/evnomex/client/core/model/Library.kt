/*
 * Holds one library's settings for kotlinx.serialization, mapping snake_case keys onto season
 * display and trash options.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent, decoding uses "hide_single" for seasonDisplayMode and null for each trash
 * field; id, name and type are required.
 */
@Serializable
data class Library(
    val id: Long,
    val name: String,
    val type: String,
    @SerialName("season_display_mode") val seasonDisplayMode: String = "hide_single",
    @SerialName("empty_trash_policy") val emptyTrashPolicy: String? = null,
    @SerialName("allow_media_deletion") val allowMediaDeletion: Boolean? = null,
    @SerialName("trash_retention_days") val trashRetentionDays: Int? = null,
)
