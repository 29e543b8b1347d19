/*
 * Turns a server-grouped library response into one flat list, with one FederatedLibrary per
 * library, in server order.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FederatedLibrariesResponse(
    val servers: List<FederatedServerDto> = emptyList(),
) {
    /**
     * A library is remote if either its server or the library itself is flagged; sourceServerId is
     * the federatedId text before the first colon, or the whole id if it has no colon, e.g.
     * "s1:42" gives "s1".
     */
    fun flatten(): List<FederatedLibrary> = buildList {
        servers.forEach { server ->
            server.libraries.forEach { dto ->
                add(
                    FederatedLibrary(
                        federatedId = dto.federatedId,
                        libraryId = dto.id,
                        name = dto.name,
                        type = dto.type,
                        seasonDisplayMode = dto.seasonDisplayMode,
                        musicHome = dto.musicHome,
                        remote = server.remote || dto.remote,
                        sourceServerId = dto.federatedId.substringBefore(':'),
                        sourceServerName = server.serverName,
                        sourceBaseUrl = server.baseUrl,
                    ),
                )
            }
        }
    }
}
