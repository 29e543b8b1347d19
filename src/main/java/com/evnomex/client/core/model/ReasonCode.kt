/*
 * Plain enum of reason constants covering media format, network, server, storage and access
 * conditions; ordinals follow this declaration order.
 */
package com.evnomex.client.core.model

enum class ReasonCode {
    UNSUPPORTED_VIDEO_PROFILE,
    UNSUPPORTED_AUDIO_CODEC,
    UNSUPPORTED_SUBTITLE_BURNIN,
    HDR_TONEMAP_REQUIRED,
    NETWORK_BANDWIDTH_LOW,
    SERVER_TRANSCODE_DISABLED,
    TICKET_EXPIRED,
    MOUNT_UNAVAILABLE,
    MEDIA_PART_MISSING,
    PERMISSION_DENIED,
    UNKNOWN
}
