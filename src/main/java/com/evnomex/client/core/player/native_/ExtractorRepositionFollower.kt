package com.evnomex.client.core.player.native_

/**
 * Hands each extractor reposition (epoch, position) to the session; nothing is returned.
 */
internal class ExtractorRepositionFollower(
    private val session: CloudRangeSession,
) : (Long, Long) -> Unit {
    override fun invoke(
        epoch: Long,
        position: Long,
    ) {
        session.followExtractorReposition(epoch, position)
    }
}
