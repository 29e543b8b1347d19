/*
 * Exposes the session's extractor seek confirmation as a (position, timeUs) -> Long? function.
 */
package com.evnomex.client.core.player.native_

internal class ExtractorSeekConfirmer(
    private val session: CloudRangeSession,
) : (Long, Long) -> Long? {
    override fun invoke(
        position: Long,
        timeUs: Long,
    ): Long? = session.confirmExtractorSeek(position, timeUs)
}
