/*
 * Closes a response and its body, swallowing any exception from either close.
 */
@file:JvmName("MediaHttpKt")

package com.evnomex.client.core.player.native_

import okhttp3.Response

internal fun Response.closeQuietly() {
    runCatching { body?.close() }
    runCatching { close() }
}
