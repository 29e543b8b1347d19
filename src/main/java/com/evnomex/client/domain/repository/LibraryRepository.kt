/*
 * Declares two suspend queries, one for plain and one for federated library lists, each wrapped in
 * Outcome.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Library
import com.evnomex.client.core.network.Outcome

/**
 * 라이브러리 리포지토리.
 */
interface LibraryRepository {

    suspend fun libraries(): Outcome<List<Library>>

    suspend fun federatedLibraries(): Outcome<List<FederatedLibrary>>
}
