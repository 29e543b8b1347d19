package com.evnomex.client.core.audio

import com.evnomex.client.core.model.PlaybackInfoDto

/**
 * The result of resolving a track's start URL: the [url], the playback [decision], the
 * optional [playbackInfo] and the [selectedPartId].
 */
internal data class ResolvedPlayback(
  val url: String,
  val decision: String,
  val playbackInfo: PlaybackInfoDto?,
  val selectedPartId: Long,
)
