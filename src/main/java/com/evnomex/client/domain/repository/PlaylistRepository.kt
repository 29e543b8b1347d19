/*
 * Declares the suspending contract for playlist data: video entries, live-channel entries and
 * music playlists with their items, order and playback state. Every method returns its result
 * wrapped in an Outcome, and most take an optional federatedId that defaults to null. A SharedFlow
 * of PlaylistCacheUpdate values sits beside a synchronizeCache call.
 */
package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.MusicPlaybackStateRequest
import com.evnomex.client.core.model.MusicPlaylistAddResponse
import com.evnomex.client.core.model.MusicPlaylistDetail
import com.evnomex.client.core.model.MusicPlaylistOrderResponse
import com.evnomex.client.core.model.MusicPlaylistRef
import com.evnomex.client.core.model.MusicPlaylistRefreshResponse
import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.MusicPreviewRequest
import com.evnomex.client.core.model.MusicResumeResponse
import com.evnomex.client.core.model.PlaylistLiveItem
import com.evnomex.client.core.model.PlaylistResponse
import com.evnomex.client.core.model.PlaylistVideoAddResponse
import com.evnomex.client.core.network.Outcome
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.JsonElement

interface PlaylistRepository {
    /**
     * As a SharedFlow, it delivers to each collector only what is emitted after that collector
     * subscribes, unless the implementation configures replay.
     */
    val cacheUpdates: SharedFlow<PlaylistCacheUpdate>
    /**
     * force defaults to false, and the Unit payload means callers learn only what the Outcome
     * itself carries.
     */
    suspend fun synchronizeCache(force: Boolean = false): Outcome<Unit>

    suspend fun get(federatedId: String? = null): Outcome<PlaylistResponse>
    /**
     * viewItemId and federatedId are optional, while entryType, metadataItemId and libraryViewId
     * must always be supplied.
     */
    suspend fun addVideoItem(entryType: String, metadataItemId: Long, libraryViewId: Long, viewItemId: Long? = null, federatedId: String? = null): Outcome<PlaylistVideoAddResponse>
    suspend fun deleteItem(itemId: Long, federatedId: String? = null): Outcome<Unit>
    /**
     * This call and the three live-channel calls below take no federatedId parameter.
     */
    suspend fun removePlannedMovie(itemId: Long): Outcome<Unit>
    suspend fun listLivePlaylist(): Outcome<List<PlaylistLiveItem>>
    suspend fun addLiveChannel(channelId: Long): Outcome<Unit>
    suspend fun deleteLiveChannel(channelId: Long): Outcome<Unit>

    suspend fun musicResume(federatedId: String? = null): Outcome<MusicResumeResponse>
    /**
     * The Boolean inside the Outcome is the only result returned for a preview.
     */
    suspend fun warmMusicPreview(body: MusicPreviewRequest, federatedId: String? = null): Outcome<Boolean>
    suspend fun putMusicPlaybackState(body: MusicPlaybackStateRequest, federatedId: String? = null): Outcome<Unit>
    suspend fun listMusicPlaylists(federatedId: String? = null): Outcome<List<MusicPlaylistSummary>>
    suspend fun createMusicPlaylist(name: String, federatedId: String? = null): Outcome<MusicPlaylistSummary>
    /**
     * Looks up a playlist by a string presetKey rather than by a numeric playlistId, yet returns
     * the same MusicPlaylistDetail type.
     */
    suspend fun getSystemMusicPlaylist(presetKey: String, federatedId: String? = null): Outcome<MusicPlaylistDetail>
    suspend fun getMusicPlaylist(playlistId: Long, federatedId: String? = null): Outcome<MusicPlaylistDetail>
    suspend fun renameMusicPlaylist(playlistId: Long, name: String, federatedId: String? = null): Outcome<Unit>
    /**
     * Takes the item ids of one playlist, while the next method takes MusicPlaylistRef values
     * without a playlist id; both return MusicPlaylistOrderResponse.
     */
    suspend fun replaceMusicPlaylistOrder(playlistId: Long, itemIds: List<Long>, federatedId: String? = null): Outcome<MusicPlaylistOrderResponse>
    suspend fun replaceMusicPlaylistListOrder(items: List<MusicPlaylistRef>, federatedId: String? = null): Outcome<MusicPlaylistOrderResponse>
    suspend fun deleteMusicPlaylist(playlistId: Long, federatedId: String? = null): Outcome<Unit>
    /**
     * Neither import method takes a federatedId, and one accepts a raw kotlinx.serialization
     * JsonElement instead of a URL string.
     */
    suspend fun importMusicPlaylistFromUrl(url: String): Outcome<MusicPlaylistSummary>
    suspend fun importMusicPlaylistJson(playlist: JsonElement): Outcome<MusicPlaylistSummary>
    /**
     * kind is a free string, and trackLimit and sourceTrackIds default to null, so callers may
     * pass only the required ids.
     */
    suspend fun addMusic(playlistId: Long, kind: String, metadataItemId: Long, libraryViewId: Long, trackLimit: Int? = null, federatedId: String? = null, sourceTrackIds: List<Long>? = null): Outcome<MusicPlaylistAddResponse>
    suspend fun deleteMusicPlaylistItem(playlistId: Long, itemId: Long, federatedId: String? = null): Outcome<Unit>
    suspend fun refreshMusicPlaylist(playlistId: Long, federatedId: String? = null): Outcome<MusicPlaylistRefreshResponse>
}
