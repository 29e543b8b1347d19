/*
 * Startup and look-ahead durations, byte target and maximum-mode flag produced by
 * VideoBufferPolicy.plan.
 */
package com.evnomex.client.core.playback

data class VideoBufferPlan(
    val startupMs: Int,
    val aheadMs: Int,
    val targetBufferBytes: Int,
    val maximumMode: Boolean,
)
