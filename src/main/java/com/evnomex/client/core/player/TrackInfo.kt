/*
 * Holds the audio, subtitle and video track lists that PlayerAdapter.tracks publishes; each list
 * defaults to empty.
 */
package com.evnomex.client.core.player

import com.evnomex.client.core.model.AudioTrack
import com.evnomex.client.core.model.PlayerTextTrack
import com.evnomex.client.core.model.VideoTrack

data class TrackInfo(
    val audio: List<AudioTrack> = emptyList(),
    val subtitle: List<PlayerTextTrack> = emptyList(),
    val video: List<VideoTrack> = emptyList(),
)
