/*
 * Refreshes a cloud session's credentials ahead of playback. If the refresh throws an IOException,
 * it emits an error event into the adapter's flow, but only while that session is still the
 * adapter's active one. Any other exception propagates.
 */
package com.evnomex.client.core.player.native_

import com.evnomex.client.core.playback.CloudDirectSession
import com.evnomex.client.core.player.PlayerEvent
import java.io.IOException

internal suspend fun preflightCloudCredentials(
    session: CloudDirectSession,
    adapter: NativePlayerAdapter,
) {
    try {
        session.ensureFresh("resume")
    } catch (error: IOException) {
        if (adapter.activeCloudDirectSession === session) {
            adapter._events.emit(
                PlayerEvent.Error(
                    "\ud074\ub77c\uc6b0\ub4dc \uc7ac\uc0dd \uc778\uc99d\uc744 \uac31\uc2e0\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc601\uc0c1\uc744 \ub2e4\uc2dc \uc5f4\uc5b4 \uc8fc\uc138\uc694.",
                ),
            )
        }
    }
}
