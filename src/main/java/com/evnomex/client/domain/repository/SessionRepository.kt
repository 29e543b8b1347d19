/*
 * Lists device sessions and revokes a session by its id, both as suspending calls returning an
 * Outcome.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.DeviceSession
import com.evnomex.client.core.network.Outcome

interface SessionRepository {
    suspend fun sessions(): Outcome<List<DeviceSession>>
    suspend fun revoke(sessionId: Long): Outcome<Unit>
}
