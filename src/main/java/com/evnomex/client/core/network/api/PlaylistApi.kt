/*
 * Declares the Retrofit endpoints for two kinds of playlist. The first is the caller's own
 * playlist under playlists/me, with video items, planned movies and live channels. The second is
 * music playlists, addressed by numeric id or by a string system key. Music playlists can be
 * created, imported from a URL or a JSON request, refreshed, renamed, reordered and deleted. The
 * music-playback endpoints read and store a resume state and request a preview. Each suspend call
 * returns the decoded body or throws on a non-2xx status.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.CreateMusicPlaylistRequest
import com.evnomex.client.core.model.JsonMusicPlaylistImportRequest
import com.evnomex.client.core.model.MusicPlaybackStateRequest
import com.evnomex.client.core.model.MusicPlaylistAddResponse
import com.evnomex.client.core.model.MusicPlaylistDetail
import com.evnomex.client.core.model.MusicPlaylistListOrderRequest
import com.evnomex.client.core.model.MusicPlaylistOrderRequest
import com.evnomex.client.core.model.MusicPlaylistOrderResponse
import com.evnomex.client.core.model.MusicPlaylistRefreshResponse
import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.MusicPlaylistUrlImportRequest
import com.evnomex.client.core.model.MusicPreviewRequest
import com.evnomex.client.core.model.MusicPreviewResponse
import com.evnomex.client.core.model.MusicResumeResponse
import com.evnomex.client.core.model.OkResponse
import com.evnomex.client.core.model.PlaylistLiveAddRequest
import com.evnomex.client.core.model.PlaylistLiveItem
import com.evnomex.client.core.model.PlaylistMusicAddRequest
import com.evnomex.client.core.model.PlaylistRenameRequest
import com.evnomex.client.core.model.PlaylistResponse
import com.evnomex.client.core.model.PlaylistSyncManifest
import com.evnomex.client.core.model.PlaylistVideoAddRequest
import com.evnomex.client.core.model.PlaylistVideoAddResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface PlaylistApi {
    @GET("playlists/me")
    suspend fun myPlaylist(): PlaylistResponse

    /**
     * Planned movies have their own delete path, separate from deleteItem below, though both put a
     * Long itemId in the URL.
     */
    @DELETE("playlists/me/planned-movies/{itemId}")
    suspend fun removePlannedMovie(@Path("itemId") itemId: Long): OkResponse

    @POST("playlists/me/items")
    suspend fun addVideoItem(@Body body: PlaylistVideoAddRequest): PlaylistVideoAddResponse

    @DELETE("playlists/me/items/{itemId}")
    suspend fun deleteItem(@Path("itemId") itemId: Long): OkResponse

    @GET("playlists/me/sync-manifest")
    suspend fun syncManifest(): PlaylistSyncManifest

    /**
     * Returns a bare list rather than a wrapper object, unlike myPlaylist; adding and deleting
     * live channels use the same live path.
     */
    @GET("playlists/me/live")
    suspend fun listLivePlaylist(): List<PlaylistLiveItem>

    @POST("playlists/me/live")
    suspend fun addLiveChannel(@Body body: PlaylistLiveAddRequest): OkResponse

    @DELETE("playlists/me/live/{channelId}")
    suspend fun deleteLiveChannel(@Path("channelId") channelId: Long): OkResponse

    @GET("music-playlists")
    suspend fun listMusicPlaylists(): List<MusicPlaylistSummary>

    @POST("music-playlists")
    suspend fun createMusicPlaylist(@Body body: CreateMusicPlaylistRequest): MusicPlaylistSummary

    @GET("music-playlists/{id}")
    suspend fun getMusicPlaylist(@Path("id") id: Long): MusicPlaylistDetail

    /**
     * key is a String path segment that Retrofit percent-encodes, so unlike getMusicPlaylist it is
     * not limited to a numeric id.
     */
    @GET("music-playlists/system/{key}")
    suspend fun getSystemMusicPlaylist(@Path("key") key: String): MusicPlaylistDetail

    @POST("music-playlists/from-url")
    suspend fun importMusicPlaylistFromUrl(@Body body: MusicPlaylistUrlImportRequest): MusicPlaylistSummary

    @POST("music-playlists/import")
    suspend fun importMusicPlaylistJson(@Body body: JsonMusicPlaylistImportRequest): MusicPlaylistSummary

    /**
     * A POST with no body whose outcome comes back as a MusicPlaylistRefreshResponse rather than
     * the plain OkResponse used by rename and delete.
     */
    @POST("music-playlists/{id}/refresh")
    suspend fun refreshMusicPlaylist(@Path("id") id: Long): MusicPlaylistRefreshResponse

    @PATCH("music-playlists/{id}")
    suspend fun renameMusicPlaylist(
        @Path("id") id: Long,
        @Body body: PlaylistRenameRequest,
    ): OkResponse

    @DELETE("music-playlists/{id}")
    suspend fun deleteMusicPlaylist(@Path("id") id: Long): OkResponse

    @POST("music-playlists/{id}/items")
    suspend fun addMusic(@Path("id") id: Long, @Body body: PlaylistMusicAddRequest): MusicPlaylistAddResponse

    /**
     * PUT sends the new item order of one playlist in the body; replaceMusicPlaylistListOrder
     * below orders the playlists themselves and shares this response type.
     */
    @PUT("music-playlists/{id}/items/order")
    suspend fun replaceMusicPlaylistOrder(
        @Path("id") id: Long,
        @Body body: MusicPlaylistOrderRequest,
    ): MusicPlaylistOrderResponse

    /**
     * Both ids go into the path, so an item is always deleted in the context of the playlist id
     * given with it.
     */
    @DELETE("music-playlists/{id}/items/{itemId}")
    suspend fun deleteMusicPlaylistItem(@Path("id") id: Long, @Path("itemId") itemId: Long): OkResponse

    @PUT("music-playlists/order")
    suspend fun replaceMusicPlaylistListOrder(
        @Body body: MusicPlaylistListOrderRequest,
    ): MusicPlaylistOrderResponse

    /**
     * Reads the resume data that putMusicPlaybackState writes on the same music-playback path.
     */
    @GET("music-playback/resume")
    suspend fun musicResume(): MusicResumeResponse

    /**
     * Returns only OkResponse, so the stored state is not echoed back and must be read again
     * through musicResume.
     */
    @PUT("music-playback/state")
    suspend fun putMusicPlaybackState(@Body body: MusicPlaybackStateRequest): OkResponse

    /**
     * Posted to the preview-next path with a MusicPreviewRequest body, returning a
     * MusicPreviewResponse.
     */
    @POST("music-playback/preview-next")
    suspend fun warmMusicPreview(@Body body: MusicPreviewRequest): MusicPreviewResponse
}
