/*
 * Serves the demo library list from DemoData, and both methods always wrap their result in
 * Outcome.Ok.
 */
package com.evnomex.client.demo

import com.evnomex.client.core.model.FederatedLibrary
import com.evnomex.client.core.model.Library
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.domain.repository.LibraryRepository

/** 데모 라이브러리 저장소 — 고정 더미를 그대로 돌려준다(네트워크 호출 없음). */
class FakeLibraryRepository : LibraryRepository {

    override suspend fun libraries(): Outcome<List<Library>> = Outcome.Ok(DemoData.libraries)

    override suspend fun federatedLibraries(): Outcome<List<FederatedLibrary>> =
        Outcome.Ok(
            DemoData.libraries.map {
                // Each library becomes one FederatedLibrary whose first argument is "local:" plus
                // the id, so id 2 gives "local:2". Every other argument is either copied from the
                // library or the same constant for every entry.
                FederatedLibrary(
                    "local:${it.id}",
                    it.id,
                    it.name,
                    it.type,
                    "hide_single",
                    null,
                    false,
                    "local",
                )
            },
        )
}
