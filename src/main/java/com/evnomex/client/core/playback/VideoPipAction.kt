package com.evnomex.client.core.playback

/** PiP 창/노티에서 들어온 동작. */
enum class VideoPipAction { TOGGLE_PLAY, SEEK_BACK, SEEK_FORWARD }
