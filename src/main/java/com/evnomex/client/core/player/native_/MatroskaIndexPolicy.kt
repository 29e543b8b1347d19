package com.evnomex.client.core.player.native_

object MatroskaIndexPolicy {
    /**
     * Chooses the Matroska index path. FFmpeg is the default; an override of `media3` or `ffmpeg`
     * (trimmed, case-insensitive) selects a path explicitly. Container and resolution class are not consulted.
     */
    fun select(
        container: String?,
        resolutionClass: Int?,
        override: String?,
    ): MatroskaIndexMode {
        // Null, blank or unknown overrides all give FFMPEG; " Media3 " selects MEDIA3.
        return when (override?.trim()?.lowercase()) {
            "media3" -> MatroskaIndexMode.MEDIA3
            "ffmpeg" -> MatroskaIndexMode.FFMPEG
            else -> MatroskaIndexMode.FFMPEG
        }
    }
}
