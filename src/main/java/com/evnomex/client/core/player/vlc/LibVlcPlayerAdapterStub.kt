package com.evnomex.client.core.player.vlc

/**
 * Reserved marker for a LibVLC player adapter.
 */
object LibVlcPlayerAdapterStub {
    /**
     * A compile-time constant; the object holds no player state or behaviour.
     */
    const val RESERVED = true
}
