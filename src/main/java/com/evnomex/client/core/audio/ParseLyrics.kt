package com.evnomex.client.core.audio

import com.evnomex.client.core.lyrics.LrcParser
import com.evnomex.client.core.lyrics.ParsedLyrics
import com.evnomex.client.core.model.AudioQueueItem
import com.evnomex.client.core.model.LyricBodyResponse

/** Parse a fetched lyric body against the track's duration. */
internal suspend fun parseLyrics(body: LyricBodyResponse, item: AudioQueueItem): ParsedLyrics =

    LrcParser.parse(body.data, item.durationMs)
