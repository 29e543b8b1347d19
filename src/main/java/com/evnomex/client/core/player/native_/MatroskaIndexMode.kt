/*
 * Names the two Matroska seek-index paths: Media3's own Cues parsing, or FFmpeg.
 */
package com.evnomex.client.core.player.native_

enum class MatroskaIndexMode { MEDIA3, FFMPEG }
