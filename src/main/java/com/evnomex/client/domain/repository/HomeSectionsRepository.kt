package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.HomeSection
import com.evnomex.client.core.network.Outcome

/**
 * 홈 섹션 리포지토리.
 */
interface HomeSectionsRepository {

    /**
     * 연합(서버별) 홈 섹션.
     */
    suspend fun sectionsFederated(): Outcome<List<HomeSection>>
}
