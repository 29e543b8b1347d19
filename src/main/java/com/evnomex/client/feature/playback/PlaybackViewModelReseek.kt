package com.evnomex.client.feature.playback

import kotlinx.coroutines.delay

/**
 * Prepares playback again, optionally after a debounce.
 */
internal suspend fun PlaybackViewModel.reseekAfterDelay(debounceMs: Long) {
    // With a zero or negative debounce, prepare runs at once without suspending.
    if (debounceMs > 0L) delay(debounceMs)
    prepare()
}
