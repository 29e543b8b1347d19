package com.evnomex.client.core.player.native_

/** Epoch token attached to a media read; a read whose epoch no longer matches the current one is cancelled. */
data class MediaReadEpoch(val value: Long)
