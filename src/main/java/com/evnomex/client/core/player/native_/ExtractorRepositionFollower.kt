package com.evnomex.client.core.player.native_

/**
 * Hands each extractor reposition from seekFrom to seekTo to the session; nothing is returned.
 */
internal class ExtractorRepositionFollower(
    private val session: CloudRangeSession,
) : (Long, Long) -> Unit {
    override fun invoke(
        seekFrom: Long,
        seekTo: Long,
    ) {
        session.followExtractorReposition(seekFrom, seekTo)
    }
}
