/*
 * Position, buffered and duration values in milliseconds, each defaulting to zero.
 */
package com.evnomex.client.core.player

data class PositionInfo(
    val positionMs: Long = 0,
    val bufferedMs: Long = 0,
    val durationMs: Long = 0,
)
