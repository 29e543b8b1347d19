/*
 * Declares suspending search calls: a main search with optional filters, plus an additional-search
 * query and a way to add an item to one of its sections.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.AdditionalSearchItem
import com.evnomex.client.core.model.AdditionalSearchResponse
import com.evnomex.client.core.model.SearchHit
import com.evnomex.client.core.network.Outcome

interface SearchRepository {
    /**
     * Only query is required; types is a single String rather than a list.
     */
    suspend fun search(query: String, limit: Int? = null, libraryViewId: Long? = null, types: String? = null, federatedId: String? = null): Outcome<List<SearchHit>>
    suspend fun additionalSearch(query: String): Outcome<AdditionalSearchResponse>
    suspend fun addAdditionalSearchItem(sectionKey: String, item: AdditionalSearchItem): Outcome<Unit>
}
