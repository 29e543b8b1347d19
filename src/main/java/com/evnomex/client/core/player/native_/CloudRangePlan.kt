package com.evnomex.client.core.player.native_

/** Range window and cache sizes for cloud media reads. */
data class CloudRangePlan(val windowBytes: Int, val cacheBytes: Int)
