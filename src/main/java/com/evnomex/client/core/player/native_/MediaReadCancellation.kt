/*
 * Tracks in-flight OkHttp calls for URIs accepted by handles so they can be cancelled together,
 * with cancelledCalls counting each cancellation. A call that add receives with an epoch token
 * other than the current epoch is cancelled immediately; a call without a token is only tracked.
 */
package com.evnomex.client.core.player.native_

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import okhttp3.Call

class MediaReadCancellation(
    private val handles: (String) -> Boolean,
    private val epoch: () -> Long = { 0L }
) {
    private val active = ConcurrentHashMap.newKeySet<Call>()
    val cancelledCalls = AtomicLong()

    fun add(call: Call, uri: String, token: MediaReadEpoch?) {
        if (!handles(uri)) return
        active += call
        if (token != null && token.value != epoch()) {
            remove(call)
            cancelledCalls.incrementAndGet()
            call.cancel()
        }
    }

    fun remove(call: Call?) {
        if (call != null) active -= call
    }

    fun snapshot(): List<Call> = buildList(active.size) { active.forEach { add(it) } }
    fun cancelActive() { cancel(snapshot()) }

    // Cancels and counts a call only if active.remove succeeds, so a call already removed or
    // cancelled is never counted twice.
    fun cancel(calls: List<Call>) = calls.forEach {
        if (active.remove(it)) {
            cancelledCalls.incrementAndGet()
            it.cancel()
        }
    }
}
