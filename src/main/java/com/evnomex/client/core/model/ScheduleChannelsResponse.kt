/*
 * Decodes the channel list and timezone, using an empty list and Asia/Seoul when either key is
 * absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleChannelsResponse(
    val channels: List<ScheduleChannel> = emptyList(),
    val timezone: String = "Asia/Seoul",
)
