/*
 * Serializable subtitle track choice whose snake_case JSON keys for language code and stream index
 * map onto camelCase properties.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys; absent id, langCode and streamIndex
 * become null.
 */
@Serializable
data class SubtitleChoiceDto(
    val id: Long? = null,
    val source: String = "external",
    val format: String = "srt",
    @SerialName("lang_code")
    val langCode: String? = null,
    val forced: Boolean = false,
    val sdh: Boolean = false,
    val delivery: String = "vtt",
    @SerialName("stream_index")
    val streamIndex: Int? = null,
)
