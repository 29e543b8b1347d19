/*
 * Describes a media source: its URL, request headers that default to none, and a label.
 */
package com.evnomex.client.core.player.native_

data class MediaOrigin(val url: String, val headers: Map<String, String> = emptyMap(), val label: String)
