package com.evnomex.client.core.network

import com.evnomex.client.core.image.ServerImageResolver
import com.evnomex.client.core.model.FeatureAccess
import com.evnomex.client.core.model.FederatedLibrary
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * 콘텐츠별 연결 컨텍스트([RoutingContext])를 해석한다.
 *  - 로컬(또는 null) → [ConnectionConfigurator.current] 번들, [ConnectionConfigurator.imageResolver]
 *  - 원격 라이브러리 → browse-token 확보 후 sourceBaseUrl로 번들 생성([ApiClientFactory], 토큰 공급자 = 캐시된 browse-token)
 *  - 라이브 TV → [resolveLive]가 live-token으로 라이브 전용 번들을 만든다.
 *
 * 토큰은 만료 시각을 [CachedToken]에 기록하고 신선한 동안에는 재요청하지 않는다.
 */
class LibraryRouter(
    private val configurator: ConnectionConfigurator,
    private val apiClientFactory: ApiClientFactory,
) {
    /** 캐시된 토큰: token 자체 + 신선 기한(System millis). */
    private class CachedToken(val token: String, private val freshUntilMs: Long) {
        /**
         * This compares against wall-clock time, so expiry follows the device clock.
         */
        fun isFresh(): Boolean = System.currentTimeMillis() < freshUntilMs
    }

    @Volatile private var liveBundle: ApiBundle? = null
    @Volatile private var liveServerId: Long? = null
    @Volatile private var liveToken: CachedToken? = null
    /** federatedId → 라이브러리. */
    @Volatile private var known: Map<String, FederatedLibrary> = emptyMap()
    /** 원격 federatedId → 번들. */
    private val remoteBundles = ConcurrentHashMap<String, ApiBundle>()
    /** 원격 federatedId → browse-token + 만료. */
    private val tokenCache = ConcurrentHashMap<String, CachedToken>()

    /** 알려진 라이브러리 목록을 federatedId 기준으로 교체한다. */
    fun update(libraries: List<FederatedLibrary>) {
        // When federatedIds repeat, the last library in the list wins.
        known = libraries.associateBy { it.federatedId }
    }

    fun library(federatedId: String?): FederatedLibrary? = federatedId?.let { known[it] }

    fun localLibrary(libraryViewId: Long): FederatedLibrary? =
        known.values.firstOrNull { !it.remote && it.libraryViewId == libraryViewId }

    fun knownLibraries(): List<FederatedLibrary> = known.values.toList()

    fun remoteLibraries(): List<FederatedLibrary> = known.values.filter { it.remote }

    /** 콘텐츠별 이미지 리졸버. 원격은 sourceBaseUrl 기반. */
    fun imageResolver(federatedId: String?): ServerImageResolver? {
        val base = federatedId?.let { known[it] }?.takeIf { it.remote }?.sourceBaseUrl
        return if (base != null) ServerImageResolver(base) else configurator.imageResolver()
    }

    /**
     * 콘텐츠의 연결 컨텍스트를 해석한다.
     * - 로컬(또는 null) → [ConnectionConfigurator.current]을 그대로 노출.
     * - 원격 → browse-token 확보 후 sourceBaseUrl로 번들 생성.
     * - 알 수 없는 원격 형식("r...:...") → 오류.
     */
    suspend fun resolve(federatedId: String?): Outcome<RoutingContext> {
        val fed = federatedId?.let { known[it] }
        if (fed != null && fed.remote) {
            val base = fed.sourceBaseUrl
                ?: return Outcome.Err(AppError.Unknown("콘텐츠 연결 정보를 찾을 수 없습니다"))
            // A value such as "r12" yields 12. A missing number or a non-numeric rest ends in an
            // error.
            val serverId = fed.sourceServerId.removePrefix("r").toLongOrNull()
                ?: return Outcome.Err(AppError.Unknown("콘텐츠 연결 정보가 올바르지 않습니다"))

            val tokenResult = ensureBrowseToken(fed.federatedId, serverId, fed.libraryViewId)
            if (tokenResult is Outcome.Err) return tokenResult

            // One bundle is built per federatedId and reused until clear(). Its base URL is fixed
            // at creation.
            val bundle = remoteBundles.getOrPut(fed.federatedId) {
                apiClientFactory.create(
                    baseUrl = base,
                    tokenProvider = { tokenCache[fed.federatedId]?.token },
                )
            }
            val resolver = ServerImageResolver(base)
            return Outcome.Ok(
                RoutingContext(fed.federatedId, remote = true, bundle = bundle, imageResolver = resolver),
            )
        }
        // 원격 형식이지만 알려진 라이브러리가 아니면 연결할 수 없다.
        if (federatedId != null && federatedId.startsWith("r") && ':' in federatedId) {
            return Outcome.Err(AppError.Unknown("현재 콘텐츠에 연결할 수 없습니다"))
        }
        // 로컬/null: 현재 번들을 그대로.
        val bundle = configurator.current()
            ?: return Outcome.Err(AppError.Unknown("서버가 설정되지 않았습니다"))
        // Without a configured resolver, images are resolved against the current bundle's base
        // URL.
        val resolver = configurator.imageResolver() ?: ServerImageResolver(bundle.baseUrl)
        return Outcome.Ok(RoutingContext(federatedId, remote = false, bundle = bundle, imageResolver = resolver))
    }

    /**
     * 라이브 TV 전용 번들: live-token 기반으로 생성한다.
     * `"live"` 또는 `"live_admin"` scope만 수락하고 그 외는 거부한다.
     */
    suspend fun resolveLive(access: FeatureAccess?): Outcome<ApiBundle> {
        val serverId = access?.sourceServerId
        // A missing access, a missing server id or a non-remote access falls back to the current
        // local bundle.
        if (access == null || serverId == null || !access.remote) {
            // 로컬이면 현재 번들.
            return configurator.current()?.let { Outcome.Ok(it) }
                ?: Outcome.Err(AppError.Unknown("서버가 설정되지 않았습니다"))
        }
        val cached = liveToken
        // The cache is reused only when the server is the same, the token is still fresh and a
        // bundle exists. Any other case reissues all three.
        val reuse = liveServerId == serverId && cached != null && cached.isFresh() && liveBundle != null
        if (!reuse) {
            val api = configurator.current()?.federationApi
                ?: return Outcome.Err(AppError.Unknown("로그인 서버가 설정되지 않았습니다"))
            // CancellationException is rethrown so coroutine cancellation propagates. Every other
            // failure becomes an Err.
            val issued = try { api.liveToken(serverId) } catch (e: Throwable) {
                if (e is CancellationException) throw e
                return Outcome.Err(e.toAppError())
            }
            // The scope is checked before anything is stored. A rejected token never replaces the
            // existing live state.
            if (issued.scope !in setOf("live", "live_admin")) {
                return Outcome.Err(AppError.PermissionDenied)
            }
            // The token counts as stale 30 s before its stated expiry. For example, expiresAt
            // 10:00:00Z gives fresh until 09:59:30Z. With no parseable expiry it is now + 5 min −
            // 30 s, which is 4.5 minutes.
            val freshUntil = parseExpiry(issued.expiresAt) - REFRESH_BUFFER_MS
            // The server id and token are set before the bundle. The bundle's supplier reads
            // liveToken lazily, so it always sees the latest token.
            liveServerId = serverId
            liveToken = CachedToken(issued.token, freshUntil)
            liveBundle = apiClientFactory.create(
                baseUrl = issued.baseUrl,
                tokenProvider = { liveToken?.token },
            )
        }
        return liveBundle?.let { Outcome.Ok(it) }
            ?: Outcome.Err(AppError.Unknown("Live TV 서버 연결을 준비하지 못했습니다"))
    }

    /**
     * 콘텐츠별 재생 대상을 반환한다.
     * 로컬은 현재 번들의 base + [homeToken], 원격은 browse-token을 확보한 뒤 sourceBaseUrl + 캐시된 browse-token.
     */
    suspend fun playbackTarget(
        federatedId: String?,
        homeToken: String?,
    ): Outcome<PlaybackTarget> {
        val fed = federatedId?.let { known[it] }
        if (fed != null && fed.remote) {
            val base = fed.sourceBaseUrl
                ?: return Outcome.Err(AppError.Unknown("콘텐츠 연결 정보를 찾을 수 없습니다"))
            val serverId = fed.sourceServerId.removePrefix("r").toLongOrNull()
                ?: return Outcome.Err(AppError.Unknown("콘텐츠 연결 정보가 올바르지 않습니다"))
            val tokenResult = ensureBrowseToken(fed.federatedId, serverId, fed.libraryViewId)
            if (tokenResult is Outcome.Err) return tokenResult
            // The cache is re-read because the token may have been removed between issuance and
            // here, for example by invalidateBrowseToken.
            val token = tokenCache[fed.federatedId]?.token
                ?: return Outcome.Err(AppError.Unknown("browse-token 확보 실패"))
            return Outcome.Ok(PlaybackTarget(base, token))
        }
        val base = configurator.current()?.baseUrl
            ?: return Outcome.Err(AppError.Unknown("서버가 설정되지 않았습니다"))
        // A local target needs the caller's session token. Without one it fails.
        val token = homeToken ?: return Outcome.Err(AppError.Unknown("세션 토큰이 없습니다"))
        return Outcome.Ok(PlaybackTarget(base, token))
    }

    private suspend fun ensureBrowseToken(
        federatedId: String,
        serverId: Long,
        libraryViewId: Long,
    ): Outcome<Unit> {
        val existing = tokenCache[federatedId]
        // A fresh cached token skips the network call entirely.
        if (existing != null && existing.isFresh()) return Outcome.Ok(Unit)
        val api = configurator.current()?.federationApi
            ?: return Outcome.Err(AppError.Unknown("서버가 설정되지 않았습니다"))
        val issued = try {
            api.browseToken(serverId, libraryViewId)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            return Outcome.Err(e.toAppError())
        }
        // 응답 expiresAt보다 [REFRESH_BUFFER_MS] 앞서 만료로 간주해 갱신한다.
        val freshUntil = parseExpiry(issued.expiresAt) - REFRESH_BUFFER_MS
        tokenCache[federatedId] = CachedToken(issued.token, freshUntil)
        return Outcome.Ok(Unit)
    }

    /** 원격 연결 끊김/에러 시 해당 원격 라이브러리의 browse-token 캐시 무효화. */
    fun invalidateBrowseToken(federatedId: String?) {
        // Local or unknown ids leave the cache untouched.
        if (federatedId != null && known[federatedId]?.remote == true) tokenCache.remove(federatedId)
    }

    /** 로그아웃/세션 종료 시 호출 — 세션 의존 캐시를 모두 폐기해 재로그인 시 stale 상태가 남지 않게 한다. */
    fun clear() {
        tokenCache.clear()
        remoteBundles.clear()
        known = emptyMap()
        liveBundle = null
        liveServerId = null
        liveToken = null
    }

    private companion object {
        /** 클라 갱신 버퍼. */
        const val REFRESH_BUFFER_MS = 30_000L
        /** 응답에 expiresAt가 없거나 파싱할 수 없을 때의 보수적 TTL(5분). */
        const val FALLBACK_TTL_MS = 5 * 60_000L

        /**
         * ISO-8601 만료시각 → epoch millis.
         * 파싱 실패 시 보수적 기본값(현재+[FALLBACK_TTL_MS])을 돌려 만료 판단을 애매하게 하지 않는다.
         */
        fun parseExpiry(iso: String?): Long {
            if (iso != null) {
                runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()?.let { return it }
            }
            return System.currentTimeMillis() + FALLBACK_TTL_MS
        }
    }
}
