/*
 * States a player adapter reports through its playbackState flow.
 */
package com.evnomex.client.core.player

enum class PlayerState { IDLE, PREPARING, READY, PLAYING, PAUSED, ENDED }
