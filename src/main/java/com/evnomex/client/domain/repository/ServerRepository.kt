/*
 * Exposes saved server connections and the active server id synchronously, while the health check
 * on a raw address suspends.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.network.Outcome

interface ServerRepository {
    /**
     * Null is a valid return value.
     */
    fun activeServerId(): Long?
    fun savedServers(): List<ServerConnection>
    suspend fun checkHealth(rawAddress: String): Outcome<String>
    fun removeServer(serverId: Long)
}
