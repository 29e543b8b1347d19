/*
 * Builds the app's shared objects once per process and wires them together through constructors,
 * so that each property can use only what is declared above it. Connection setup passes from
 * ApiClientFactory through ConnectionConfigurator and LibraryRouter into the repositories.
 * Separate audio and video PlaybackWsReporter instances each get a force-stop callback in an init
 * block; the callback runs on appScope, closes the matching player and posts to the shared
 * PlaybackAdminNoticeStore. Suspend helpers then choose the cold-start session state, load
 * capabilities after sign-in and resolve routes, and the configurator's unauthorized callback
 * resets the session.
 */
package com.evnomex.client.di

import android.content.Context
import com.evnomex.client.core.audio.AudioPlaybackBridge
import com.evnomex.client.core.audio.AudioPlaybackController
import com.evnomex.client.core.audio.AudioPlaybackManager
import com.evnomex.client.core.audio.DormantAudioStore
import com.evnomex.client.core.auth.SavedServerStore
import com.evnomex.client.core.auth.SessionManager
import com.evnomex.client.core.auth.TokenStore
import com.evnomex.client.core.design.ThemePreferenceStore
import com.evnomex.client.core.image.ServerImageResolver
import com.evnomex.client.core.library.LibraryPreferenceStore
import com.evnomex.client.core.library.ShowSeasonPreferenceStore
import com.evnomex.client.core.model.ClientProfilePayload
import com.evnomex.client.core.model.ExtraVideoRefresh
import com.evnomex.client.core.model.setServerLanguageDisplayNames
import com.evnomex.client.core.network.ApiClientFactory
import com.evnomex.client.core.network.ApiHolder
import com.evnomex.client.core.network.ConnectionConfigurator
import com.evnomex.client.core.network.DeviceInfo
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.PlaybackTarget
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.playback.DeviceMediaProfile
import com.evnomex.client.core.playback.PlatformTypeStore
import com.evnomex.client.core.playback.PlaybackAdminNoticeStore
import com.evnomex.client.core.playback.PlaybackFailureReporter
import com.evnomex.client.core.playback.PlaybackPreferenceStore
import com.evnomex.client.core.playback.PlaybackWsReporter
import com.evnomex.client.core.playback.ProgressStore
import com.evnomex.client.core.playback.TicketManager
import com.evnomex.client.core.playback.TvAudioPreferenceStore
import com.evnomex.client.core.playback.VideoPlaybackQueue
import com.evnomex.client.core.playback.VideoSessionController
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import com.evnomex.client.core.schedule.SchedulePreferenceStore
import com.evnomex.client.core.search.SearchPreferenceStore
import com.evnomex.client.data.repository.AuthRepositoryImpl
import com.evnomex.client.data.repository.CapabilitiesRepositoryImpl
import com.evnomex.client.data.repository.HomeSectionsRepositoryImpl
import com.evnomex.client.data.repository.LibraryRepositoryImpl
import com.evnomex.client.data.repository.MovieRepositoryImpl
import com.evnomex.client.data.repository.PlaybackRepositoryImpl
import com.evnomex.client.data.repository.PlaylistRepositoryImpl
import com.evnomex.client.data.repository.ProgressRepositoryImpl
import com.evnomex.client.data.repository.SearchRepositoryImpl
import com.evnomex.client.data.repository.ServerRepositoryImpl
import com.evnomex.client.data.repository.SessionRepositoryImpl
import com.evnomex.client.data.repository.ShowRepositoryImpl
import com.evnomex.client.data.repository.SubtitleRepositoryImpl
import com.evnomex.client.domain.repository.AuthRepository
import com.evnomex.client.domain.repository.CapabilitiesRepository
import com.evnomex.client.domain.repository.HomeSectionsRepository
import com.evnomex.client.domain.repository.LibraryRepository
import com.evnomex.client.domain.repository.MovieRepository
import com.evnomex.client.domain.repository.PlaybackRepository
import com.evnomex.client.domain.repository.PlaylistRepository
import com.evnomex.client.domain.repository.ProgressRepository
import com.evnomex.client.domain.repository.SearchRepository
import com.evnomex.client.domain.repository.ServerRepository
import com.evnomex.client.domain.repository.SessionRepository
import com.evnomex.client.domain.repository.ShowRepository
import com.evnomex.client.domain.repository.SubtitleRepository
import com.evnomex.client.domain.usecase.PreparePlaybackUseCase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Manual dependency graph (no Hilt). Holds the singletons shared by all
 * features and wires repositories to the API.
 */
class AppGraph(context: Context) {
    /**
     * The application context is kept rather than the passed Context, so long-lived stores never
     * hold on to an Activity.
     */
    private val appContext = context.applicationContext

    // Process-lifetime scope for work that outlives any single screen or player.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val deviceInfo: DeviceInfo = DeviceInfo(appContext)
    val sessionManager: SessionManager = SessionManager()
    val tokenStore: TokenStore = TokenStore(appContext)
    val savedServerStore: SavedServerStore = SavedServerStore(appContext)
    val platformTypeStore: PlatformTypeStore = PlatformTypeStore(appContext)
    val playbackPreferenceStore: PlaybackPreferenceStore = PlaybackPreferenceStore(appContext)
    val tvAudioPreferenceStore: TvAudioPreferenceStore = TvAudioPreferenceStore(appContext)
    val themePreferenceStore: ThemePreferenceStore = ThemePreferenceStore(appContext)
    val searchPreferenceStore: SearchPreferenceStore = SearchPreferenceStore(appContext)
    val schedulePreferenceStore: SchedulePreferenceStore = SchedulePreferenceStore(appContext)

    private val apiHolder: ApiHolder = ApiHolder() // consumed by connectionConfigurator
    /**
     * The platform is supplied as a lambda, and this graph always answers "tv"; the same literal
     * is given to the audio manager, the use case and the failure reporter below.
     */
    private val apiClientFactory = ApiClientFactory(deviceInfo, { "tv" })
    /**
     * The call to handleUnauthorized is wrapped in a lambda, so it is looked up only when the
     * configurator fires it. This matters because handleUnauthorized uses libraryRouter, which is
     * declared further down.
     */
    val connectionConfigurator: ConnectionConfigurator = ConnectionConfigurator(
        factory = apiClientFactory,
        session = sessionManager,
        holder = apiHolder,
        onUnauthorized = { handleUnauthorized() },
    )

    // Playback plumbing shared across features.
    val ticketManager: TicketManager = TicketManager()
    /**
     * The same instance is passed to ProgressRepositoryImpl below, so both share one progress
     * state.
     */
    val progressStore: ProgressStore = ProgressStore()
    val videoPlaybackQueue: VideoPlaybackQueue = VideoPlaybackQueue()

    /** The active video session; closed on an admin force-stop. */
    val videoSessionController: VideoSessionController = VideoSessionController()

    /** Admin notices from playback force-stops. */
    val playbackAdminNoticeStore: PlaybackAdminNoticeStore = PlaybackAdminNoticeStore()

    /** Federation-aware service resolver shared by the repositories. */
    val libraryRouter: LibraryRouter = LibraryRouter(connectionConfigurator, apiClientFactory)

    // UI preferences.
    val libraryPreferenceStore = LibraryPreferenceStore(appContext)
    val showSeasonPreferenceStore = ShowSeasonPreferenceStore(appContext)

    // Repositories.
    val serverRepository: ServerRepository = ServerRepositoryImpl(connectionConfigurator, savedServerStore)
    /**
     * bootstrap calls restoreSession on this repository when a saved token may be used without a
     * PIN.
     */
    val authRepository: AuthRepository = AuthRepositoryImpl(
        connectionConfigurator,
        sessionManager,
        tokenStore,
        savedServerStore,
        deviceInfo,
    )
    /**
     * The library repository takes both the configurator and the router, while the movie, show,
     * subtitle and playback repositories reach services only through the router.
     */
    val libraryRepository: LibraryRepository = LibraryRepositoryImpl(connectionConfigurator, libraryRouter)
    val movieRepository: MovieRepository = MovieRepositoryImpl(libraryRouter)
    val showRepository: ShowRepository = ShowRepositoryImpl(libraryRouter)
    val subtitleRepository: SubtitleRepository = SubtitleRepositoryImpl(libraryRouter)
    /**
     * The playback repository shares ticketManager with the rest of the graph.
     */
    val playbackRepository: PlaybackRepository = PlaybackRepositoryImpl(libraryRouter, ticketManager)

    // Playlists and audio playback; the audio manager is registered on the singleton bridge.
    private val mediaCollectionCacheStore = MediaCollectionCacheStore(appContext)
    /**
     * This must be declared before audioPlaybackManager, which takes it as a constructor argument.
     */
    val playlistRepository: PlaylistRepository = PlaylistRepositoryImpl(
        libraryRouter,
        mediaCollectionCacheStore,
        sessionManager,
        appScope,
    )
    val audioPlaybackController: AudioPlaybackController = AudioPlaybackController(appContext, appScope)
    val dormantAudioStore: DormantAudioStore = DormantAudioStore(appContext)
    /**
     * This reporter is separate from the video playbackWsReporter, so each force-stop callback
     * closes only its own player.
     */
    val musicPlaybackWsReporter: PlaybackWsReporter = PlaybackWsReporter(deviceInfo.deviceId, deviceInfo.deviceName)
    /**
     * The resolveWsTarget lambda repeats the public resolveWsTarget: it reads the current token on
     * each call and maps Outcome.Err to null. clientProfileProvider probes DeviceMediaProfile on
     * every call instead of caching the result.
     */
    val audioPlaybackManager: AudioPlaybackManager = AudioPlaybackManager(
        controller = audioPlaybackController,
        playbackRepository = playbackRepository,
        playlistRepository = playlistRepository,
        router = libraryRouter,
        scope = appScope,
        playbackPreferenceStore = playbackPreferenceStore,
        dormantAudioStore = dormantAudioStore,
        wsReporter = musicPlaybackWsReporter,
        resolveWsTarget = { federatedId ->
            when (val target = libraryRouter.playbackTarget(federatedId, sessionManager.tokenProvider().invoke())) {
                is Outcome.Ok -> target.value
                is Outcome.Err -> null
            }
        },
        platformProvider = { "tv" },
        deviceIdProvider = { deviceInfo.deviceId },
        clientProfileProvider = { DeviceMediaProfile.probe(appContext).payload },
    )
    /**
     * Kotlin runs initializers and init blocks in textual order, so audioPlaybackManager and
     * musicPlaybackWsReporter are already assigned here.
     */
    init {
        // Registers the manager on the process-wide AudioPlaybackBridge object.
        AudioPlaybackBridge.setManager(audioPlaybackManager)
        // Admin force-stop: close audio playback and show the notice.
        musicPlaybackWsReporter.onForceStop = { message ->
            appScope.launch {
                // The callback launches on appScope and returns at once. Inside the coroutine,
                // close finishes before the notice is shown.
                audioPlaybackManager.close()
                playbackAdminNoticeStore.show(message)
            }
        }
    }

    /**
     * ensureCapabilities reads capabilities and language display names from this repository.
     */
    val capabilitiesRepository: CapabilitiesRepository = CapabilitiesRepositoryImpl(connectionConfigurator)
    val homeSectionsRepository: HomeSectionsRepository = HomeSectionsRepositoryImpl(connectionConfigurator, libraryRouter)
    val progressRepository: ProgressRepository = ProgressRepositoryImpl(
        connectionConfigurator,
        libraryRouter,
        progressStore,
        deviceInfo,
    )
    val sessionRepository: SessionRepository = SessionRepositoryImpl(connectionConfigurator)
    val searchRepository: SearchRepository = SearchRepositoryImpl(libraryRouter)

    /**
     * Each provider is a lambda, so the client profile and device id are read each time the use
     * case asks for them, not fixed at construction.
     */
    val preparePlaybackUseCase: PreparePlaybackUseCase = PreparePlaybackUseCase(
        playbackRepository = playbackRepository,
        subtitleRepository = subtitleRepository,
        clientProfile = { DeviceMediaProfile.probe(appContext).payload },
        platformType = { "tv" },
        deviceId = { deviceInfo.deviceId },
    )

    /** Playback reporter for video sessions. */
    val playbackWsReporter: PlaybackWsReporter = PlaybackWsReporter(deviceInfo.deviceId, deviceInfo.deviceName)
    /**
     * This block must follow the playbackWsReporter declaration. Its force-stop callback closes
     * the video session, not audio.
     */
    init {
        // Admin force-stop: close the video session and show the notice.
        playbackWsReporter.onForceStop = { message ->
            appScope.launch {
                videoSessionController.close()
                playbackAdminNoticeStore.show(message)
            }
        }
    }

    /** Reports failed video streams to the server. */
    val playbackFailureReporter: PlaybackFailureReporter =
        PlaybackFailureReporter(
            playbackRepository = playbackRepository,
            deviceIdProvider = { deviceInfo.deviceId },
            platformProvider = { "tv" },
            clientProfileProvider = { DeviceMediaProfile.probe(appContext).payload },
            scope = appScope,
        )

    /**
     * Each call probes DeviceMediaProfile again; nothing is cached here.
     */
    fun currentClientProfile(): ClientProfilePayload = DeviceMediaProfile.probe(appContext).payload

    /** Image resolver for the current server. */
    fun imageResolver(): ServerImageResolver? = connectionConfigurator.imageResolver()

    /** Playback target for [federatedId], or null on failure. */
    suspend fun resolveWsTarget(federatedId: String?): PlaybackTarget? =
        when (val target = libraryRouter.playbackTarget(federatedId, sessionManager.tokenProvider().invoke())) {
            is Outcome.Ok -> target.value
            is Outcome.Err -> null
        }

    /**
     * Asks the server that [federatedId] routes to for a fresh URL of the
     * extra video behind [refreshUrl]. Null on any failure.
     */
    suspend fun refreshExtraVideo(refreshUrl: String, federatedId: String): String? {
        // A routing failure gives null right away, without calling the server.
        val route = libraryRouter.resolve(federatedId)
        if (route is Outcome.Err) return null
        // The Err case has already returned, so this cast only narrows the type and cannot fail.
        route as Outcome.Ok
        // Any throwable from the call becomes an Outcome.Err through toAppError.
        val result: Outcome<ExtraVideoRefresh> = try {
            Outcome.Ok(route.value.bundle.libraryApi.refreshExtraVideo(refreshUrl))
        } catch (e: Throwable) {
            // Cancellation is rethrown so that a cancelled caller stops, instead of getting null
            // as if the refresh had failed.
            if (e is CancellationException) throw e
            Outcome.Err(e.toAppError())
        }
        // A successful refresh returns videoUrl, and any error returns null.
        return when (result) {
            is Outcome.Ok -> result.value.videoUrl
            is Outcome.Err -> null
        }
    }

    /** Decide where to go on cold start. */
    suspend fun bootstrap() {
        // For example, if server A has auto-login and a token while server B was last active, A is
        // chosen and becomes active. With no auto-login candidate, the saved active id is used; a
        // missing or unknown id leads to setNoServer.
        val servers = savedServerStore.list()
        // Prefer a server with auto-login and a saved token; else the last-active server.
        val autoServer = servers.firstOrNull { savedServerStore.isAutoLogin(it.id) && tokenStore.getToken(it.id) != null }
        val target = autoServer ?: savedServerStore.activeServerId()?.let { savedServerStore.get(it) }
        if (target == null) {
            sessionManager.setNoServer()
            return
        }
        // Persisting the choice makes it the last-active fallback on the next cold start.
        savedServerStore.setActiveServer(target.id)
        val token = tokenStore.getToken(target.id)
        // Without a token the user must sign in, whatever the PIN or auto-login settings are.
        if (token == null) {
            sessionManager.setNeedsLogin(target)
        } else if (!target.pinEnabled || savedServerStore.isAutoLogin(target.id)) {
            // This branch runs when the PIN is off, or when auto-login is on, which skips the PIN.
            // For example, pinEnabled true with auto-login false and a token present goes to the
            // PIN branch below.
            authRepository.restoreSession()
        } else {
            // PIN-gated: configure the connection, then ask for the PIN.
            connectionConfigurator.configureFor(target.baseUrl)
            // The connection is set to the server's baseUrl before the state changes, so it is
            // already configured when the PIN step starts.
            sessionManager.setNeedsPin(target, token)
        }
    }

    /** Populate capabilities + language display names once after auth (best-effort). */
    suspend fun ensureCapabilities() {
        // If capabilities fail, the method returns before language names are requested, so names
        // are loaded only after capabilities succeed.
        when (val capabilities = capabilitiesRepository.capabilities()) {
            is Outcome.Err -> return
            is Outcome.Ok -> sessionManager.setCapabilities(capabilities.value)
        }
        // A failure here is ignored: capabilities stay set and setServerLanguageDisplayNames is
        // not called.
        val names = capabilitiesRepository.languageDisplayNames()
        if (names is Outcome.Ok) {
            setServerLanguageDisplayNames(names.value)
        }
    }

    /**
     * Only the configurator's onUnauthorized lambda calls this method.
     */
    private fun handleUnauthorized() {
        // Drop cached routes before re-login.
        libraryRouter.clear()
        // Only the current server's token is cleared, so on the next start bootstrap finds no
        // token for it and asks for login, while other servers keep their tokens.
        val current = sessionManager.currentServer()
        if (current == null) {
            sessionManager.setNoServer()
        } else {
            tokenStore.clearToken(current.id)
            sessionManager.setNeedsLogin(current)
        }
    }
}
