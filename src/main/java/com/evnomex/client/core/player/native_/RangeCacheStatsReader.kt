/*
 * Exposes the adapter's range cache statistics as a no-argument function value.
 */
package com.evnomex.client.core.player.native_

internal class RangeCacheStatsReader(
    private val adapter: NativePlayerAdapter,
) : () -> Map<String, Long> {
    override fun invoke(): Map<String, Long> = adapter.rangeCacheStats()
}
