/*
 * Tracks which origin serves one logical media URI, together with an asset revision and an
 * optional cloud session. start() sets the URI, revision and origin; promote() swaps only the
 * origin; clear() resets everything. Each start, clear and successful promote bumps a counter, so
 * a caller comparing revision() values notices any change.
 */
package com.evnomex.client.core.player.native_

import com.evnomex.client.core.playback.CloudDirectSession
import java.util.concurrent.atomic.AtomicInteger

class OriginRouter {
    private val revisionCounter = AtomicInteger(0)

    @Volatile
    var logicalUri: String? = null
        private set

    @Volatile
    var active: MediaOrigin? = null
        private set

    @Volatile
    var assetRevision: String? = null
        private set

    @Volatile
    var cloudSession: CloudDirectSession? = null

    fun start(logicalUri: String, origin: MediaOrigin, assetRevision: String?) {
        this.logicalUri = logicalUri
        this.assetRevision = assetRevision
        active = origin
        revisionCounter.incrementAndGet()
    }

    fun bindAssetRevision(revision: String?) {
        if (revision.isNullOrBlank()) return
        // Only fills an empty revision; start() and clear() are the only ways to replace one
        // already set.
        if (assetRevision == null) assetRevision = revision
    }

    fun clear() {
        logicalUri = null
        active = null
        assetRevision = null
        cloudSession = null
        revisionCounter.incrementAndGet()
    }

    fun promote(origin: MediaOrigin, expectedRevision: String? = null): Boolean {
        if (logicalUri == null) return false
        // The revisions are compared only when both are known; a null on either side lets the
        // promotion proceed.
        if (expectedRevision != null && assetRevision != null && expectedRevision != assetRevision) {
            return false
        }
        // Same URL and headers means nothing changes and the counter is not bumped.
        if (active?.url == origin.url && active?.headers == origin.headers) return false
        active = origin
        revisionCounter.incrementAndGet()
        return true
    }

    internal fun revision(): Int = revisionCounter.get()

    internal fun handles(uri: String?): Boolean =
        uri != null && uri == logicalUri

    internal fun credentialsFor(uri: String): CloudDirectSession? {
        val session = cloudSession ?: return null
        // Credentials go to the logical URI, the active origin's URL, or any URL the session
        // itself recognises; all other URLs get null.
        return if (handles(uri) || active?.url == uri || session.containsUrl(uri)) {
            session
        } else {
            null
        }
    }
}
