package com.evnomex.client.core.model

/**
 * Sideloaded subtitle track; the MIME type defaults to WebVTT.
 */
data class SideloadSub(val url: String, val lang: String?, val label: String, val mimeType: String = "text/vtt")
