package com.evnomex.client.core.network

import com.evnomex.client.core.auth.SessionManager
import com.evnomex.client.core.image.ServerImageResolver

/**
 * 활성 베이스 URL 로 ApiBundle 과 ServerImageResolver 를 만들어 [holder] 에 담는다.
 */
class ConnectionConfigurator(
    private val factory: ApiClientFactory,
    private val session: SessionManager,
    private val holder: ApiHolder,
    private val onUnauthorized: () -> Unit = {},
) {
    /** 활성 서버가 정해지면 호출, ApiBundle 을 만들어 holder 에 둔다. */
    fun configureFor(baseUrl: String): ApiBundle {
        val api = factory.create(
            baseUrl = baseUrl,
            tokenProvider = session.tokenProvider(),
            onUnauthorized = onUnauthorized,
        )
        // The bundle is stored before the resolver, so a reader in between can pair the new bundle
        // with the old resolver.
        holder.bundle = api
        // Built from the same baseUrl as the bundle, so image URLs point at the same server.
        holder.imageResolver = ServerImageResolver(baseUrl)
        return api
    }

    /**
     * 토큰 없이 주어진 baseUrl 로 번들을 만든다. holder 에는 두지 않는다.
     */
    fun healthBundle(baseUrl: String): ApiBundle =
        factory.create(baseUrl = baseUrl, tokenProvider = { null })

    /** 현재 접속된 번들, 아직 접속 전이면 null. */
    fun current(): ApiBundle? = holder.bundle

    /** 현재 접속된 서버의 이미지 URL 작성기, 아직 접속 전이면 null. */
    fun imageResolver(): ServerImageResolver? = holder.imageResolver
}
