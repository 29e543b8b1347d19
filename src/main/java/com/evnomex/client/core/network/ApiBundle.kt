/*
 * Holds the base URL for one server together with a typed client for each of the fourteen API
 * interfaces and a URL builder.
 */
package com.evnomex.client.core.network

import com.evnomex.client.core.network.api.AuthApi
import com.evnomex.client.core.network.api.FederationApi
import com.evnomex.client.core.network.api.HomeApi
import com.evnomex.client.core.network.api.LibraryApi
import com.evnomex.client.core.network.api.MediaApi
import com.evnomex.client.core.network.api.PeopleApi
import com.evnomex.client.core.network.api.PlaybackDecisionApi
import com.evnomex.client.core.network.api.PlaylistApi
import com.evnomex.client.core.network.api.ProgressApi
import com.evnomex.client.core.network.api.ScheduleApi
import com.evnomex.client.core.network.api.SearchApi
import com.evnomex.client.core.network.api.ServerApi
import com.evnomex.client.core.network.api.SessionApi
import com.evnomex.client.core.network.api.SubtitleApi

/**
 * All members are read-only and fixed at construction. When ApiClientFactory builds a bundle,
 * every API comes from one shared Retrofit instance and OkHttp client. In that case baseUrl has no
 * trailing slash, while urlBuilder got the string exactly as it was passed in.
 */
class ApiBundle(
    val baseUrl: String,
    val authApi: AuthApi,
    val libraryApi: LibraryApi,
    val mediaApi: MediaApi,
    val subtitleApi: SubtitleApi,
    val serverApi: ServerApi,
    val progressApi: ProgressApi,
    val sessionApi: SessionApi,
    val federationApi: FederationApi,
    val peopleApi: PeopleApi,
    val playbackApi: PlaybackDecisionApi,
    val scheduleApi: ScheduleApi,
    val playlistApi: PlaylistApi,
    val searchApi: SearchApi,
    val homeApi: HomeApi,
    val urlBuilder: UrlBuilder,
)
