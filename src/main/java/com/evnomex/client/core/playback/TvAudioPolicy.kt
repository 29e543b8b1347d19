package com.evnomex.client.core.playback

/** TV 오디오 정책: 출력 방식, PCM 채널 수, 오디오 싱크 보정(ms). */
data class TvAudioPolicy(
    val mode: TvAudioMode,
    val pcmChannels: TvPcmChannels,
    val syncOffsetMs: Int = 0,
)
