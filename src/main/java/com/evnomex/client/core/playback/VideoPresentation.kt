/*
 * Three presentation sizes for video, from full down to mini.
 */
package com.evnomex.client.core.playback

enum class VideoPresentation {
    FULL,
    MEDIUM,
    MINI,
}
