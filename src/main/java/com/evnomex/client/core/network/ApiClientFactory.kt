/*
 * Builds the network stack for one server. create wraps a normalized base URL and token callback
 * in an OkHttp client with auth-header and unauthorized interceptors, plus a logger in debug
 * builds. It puts that client in Retrofit with a lenient JSON converter and returns every API
 * interface in an ApiBundle. Device info, the platform callback and the Json settings are shared
 * by every bundle this factory creates.
 */
package com.evnomex.client.core.network

import com.evnomex.client.BuildConfig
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
import com.evnomex.client.core.network.interceptor.AuthHeaderInterceptor
import com.evnomex.client.core.network.interceptor.TicketRedactingLogger
import com.evnomex.client.core.network.interceptor.UnauthorizedInterceptor
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/**
 * platformProvider is handed on as a function, not a value, to AuthHeaderInterceptor. When it is
 * omitted it yields "general".
 */
class ApiClientFactory(
    private val deviceInfo: DeviceInfo,
    private val platformProvider: () -> String = { "general" },
) {

    // Unknown response fields are skipped, and invalid values are coerced to property defaults
    // where they exist. With explicitNulls off, null properties are left out of encoded bodies, so
    // a WatchStateRequest with null view ids sends neither key.
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        explicitNulls = false
    }

    fun create(
        baseUrl: String,
        tokenProvider: () -> String?,
        onUnauthorized: () -> Unit = {},
    ): ApiBundle {
        val normalizedBase = baseUrl.trimEnd('/') + "/"

        // Application interceptors run in the order they are added, so the auth header goes on
        // before the unauthorized check. Redirects that switch between HTTP and HTTPS are returned
        // rather than followed.
        val okHttpBuilder = OkHttpClient.Builder()
            .addInterceptor(AuthHeaderInterceptor(tokenProvider, deviceInfo.deviceId, platformProvider))
            .addInterceptor(UnauthorizedInterceptor(onUnauthorized))
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        // The logger is added last, so it sees headers added by the earlier interceptors. BASIC
        // logs only request lines and response status and size.
        if (BuildConfig.DEBUG) {
            okHttpBuilder.addInterceptor(
                HttpLoggingInterceptor(TicketRedactingLogger).apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                }
            )
        }

        val okHttp = okHttpBuilder.build()

        val retrofit = Retrofit.Builder()
            .baseUrl(normalizedBase)
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

        return ApiBundle(
            baseUrl = baseUrl.trimEnd('/'),
            authApi     = retrofit.create(AuthApi::class.java),
            libraryApi  = retrofit.create(LibraryApi::class.java),
            mediaApi    = retrofit.create(MediaApi::class.java),
            subtitleApi = retrofit.create(SubtitleApi::class.java),
            serverApi    = retrofit.create(ServerApi::class.java),
            progressApi  = retrofit.create(ProgressApi::class.java),
            sessionApi   = retrofit.create(SessionApi::class.java),
            federationApi = retrofit.create(FederationApi::class.java),
            peopleApi      = retrofit.create(PeopleApi::class.java),
            playbackApi    = retrofit.create(PlaybackDecisionApi::class.java),
            scheduleApi    = retrofit.create(ScheduleApi::class.java),
            playlistApi    = retrofit.create(PlaylistApi::class.java),
            searchApi      = retrofit.create(SearchApi::class.java),
            homeApi        = retrofit.create(HomeApi::class.java),
            urlBuilder     = UrlBuilder(baseUrl),
        )
    }
}
