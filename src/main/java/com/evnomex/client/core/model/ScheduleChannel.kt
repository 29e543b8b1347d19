/*
 * Holds one channel's fields as decoded from JSON by kotlinx.serialization.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; number, group_name and logo_url decode as null when the keys are
 * absent.
 */
@Serializable
data class ScheduleChannel(
    val id: Long,
    val name: String,
    val number: Int? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
)
