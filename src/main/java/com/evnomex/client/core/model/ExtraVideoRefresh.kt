package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of a MetadataAction.refresh_url: a fresh URL for a trailer or extra, or null.
 */
@Serializable
data class ExtraVideoRefresh(
    @SerialName("video_url") val videoUrl: String? = null,
)
