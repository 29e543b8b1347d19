/*
 * Decoded schedule listing in which each program names its channel by id and keeps its start and
 * end as unparsed strings.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * GET schedule/programs?start&end. An absent programs key decodes as empty; absent timezone
 * defaults to Asia/Seoul like [ScheduleChannelsResponse].
 */
@Serializable
data class ScheduleProgramsResponse(
    val programs: List<ScheduleProgram> = emptyList(),
    val timezone: String = "Asia/Seoul",
) {
    /**
     * Only channel_id is required; the title defaults to empty and missing times stay null.
     */
    @Serializable
    data class ScheduleProgram(
        @SerialName("channel_id") val channelId: Long,
        val title: String = "",
        @SerialName("start_at") val startAt: String? = null,
        @SerialName("end_at") val endAt: String? = null,
    )
}
