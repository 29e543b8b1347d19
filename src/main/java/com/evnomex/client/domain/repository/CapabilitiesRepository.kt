package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.ServerCapabilities
import com.evnomex.client.core.network.Outcome

/**
 * 서버 capability·언어 리포지토리.
 */
interface CapabilitiesRepository {

    /**
     * The result is wrapped in Outcome, so callers check for failure before reading capabilities.
     */
    suspend fun capabilities(): Outcome<ServerCapabilities>

    /** 언어 표시 이름 Map(코드 → 이름). */
    suspend fun languageDisplayNames(): Outcome<Map<String, String>>
}
