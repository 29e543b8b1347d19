/*
 * Declares the Retrofit endpoints for the schedule: listing channels, listing programs in a start
 * to end window, and posting for a ticket for one channel.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.ScheduleChannelsResponse
import com.evnomex.client.core.model.ScheduleProgramsResponse
import com.evnomex.client.core.model.ScheduleTicketResponse
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ScheduleApi {
    @GET("schedule/channels")
    suspend fun channels(): ScheduleChannelsResponse

    /**
     * start and end are required strings passed as given; their format is not checked here.
     */
    @GET("schedule/programs")
    suspend fun programs(@Query("start") start: String, @Query("end") end: String): ScheduleProgramsResponse

    @POST("schedule/{channel_id}/ticket")
    suspend fun ticket(@Path("channel_id") channelId: Long): ScheduleTicketResponse
}
