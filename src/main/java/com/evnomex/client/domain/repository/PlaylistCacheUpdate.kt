/*
 * Lists the four kinds of playlist data a cache update can carry, so a when over them is
 * exhaustive.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.MusicPlaylistDetail
import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.PlaylistLiveItem
import com.evnomex.client.core.model.PlaylistResponse

sealed interface PlaylistCacheUpdate {
    data class Video(val value: PlaylistResponse) : PlaylistCacheUpdate

    data class MusicList(val value: List<MusicPlaylistSummary>) : PlaylistCacheUpdate

    /**
     * The only variant that carries a key alongside its value, which tells one detail apart from
     * another.
     */
    data class MusicDetail(val key: String, val value: MusicPlaylistDetail) : PlaylistCacheUpdate

    data class Live(val value: List<PlaylistLiveItem>) : PlaylistCacheUpdate
}
