package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

/** Brief subtitle info with a plain-text `lang`. */
@Serializable
data class SubtitleInfoBrief(
    val lang: String = "",
    val forced: Boolean = false,
    val sdh: Boolean = false,
)
