/*
 * Keeps the latest stream ticket string for each part id in a map guarded by the instance lock, so
 * puts, lookups and removals from different threads run one at a time.
 */
package com.evnomex.client.core.playback

import com.evnomex.client.core.model.StreamTicket

/** 파트별 스트림 티켓 캐시. */
class TicketManager {
    private val tickets = HashMap<Long, String>()

    @Synchronized
    fun put(partId: Long, ticket: StreamTicket) {
        // Stores only the ticket string; a later put for the same part replaces it.
        tickets[partId] = ticket.ticket
    }

    @Synchronized
    fun get(partId: Long): String? = tickets[partId]

    @Synchronized
    fun invalidate(partId: Long) {
        tickets.remove(partId)
    }

    @Synchronized
    fun clearAll() {
        tickets.clear()
    }
}
