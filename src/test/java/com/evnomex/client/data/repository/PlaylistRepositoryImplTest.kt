/*
 * Checks that the playlist repository's cache sync fetches the manifest and then the playlists,
 * stores them under the session's server and user key, and later skips or narrows its calls. The
 * repository gets a real router, session and cache store. Every API behind the ApiHolder is a
 * dynamic proxy, so the calls made are recorded by method name. The playlist fake answers from the
 * mutable manifest variable, which the test edits between syncs to change one revision.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.auth.SessionManager
import com.evnomex.client.core.model.MusicPlaylistSummary
import com.evnomex.client.core.model.PlaylistLiveItem
import com.evnomex.client.core.model.PlaylistResponse
import com.evnomex.client.core.model.PlaylistSyncEntry
import com.evnomex.client.core.model.PlaylistSyncManifest
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.model.UserProfile
import com.evnomex.client.core.network.ApiBundle
import com.evnomex.client.core.network.ApiClientFactory
import com.evnomex.client.core.network.ApiHolder
import com.evnomex.client.core.network.ConnectionConfigurator
import com.evnomex.client.core.network.DeviceInfo
import com.evnomex.client.core.network.LibraryRouter
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.UrlBuilder
import com.evnomex.client.core.network.api.PlaylistApi
import com.evnomex.client.core.playlist.MediaCollectionCacheStore
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// A plain Application: the cache store needs only a Context, not the app graph and its services.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaylistRepositoryImplTest {
    /**
     * Builds an implementation of interface T whose every method returns answer(method name). The
     * default answer throws, so any call the test did not plan for fails it. A suspend method
     * answered this way returns its value directly, which the coroutine caller takes as an
     * immediate result.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any? = { error("unexpected $it") }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test
    fun syncCachesEachListUnderItsRevisionAndRefetchesOnlyChangedOnes() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // It is a var, so a later step can swap in a new video revision while the fake keeps
        // reading it.
        var manifest = PlaylistSyncManifest(
            video = PlaylistSyncEntry(kind = "video", key = "video", revision = "v1"),
            live = PlaylistSyncEntry(kind = "live", key = "live", revision = "l1"),
        )
        val calls = mutableListOf<String>()
        // Records each method name in call order and answers the four playlist calls the sync is
        // expected to make.
        val playlistApi = fake<PlaylistApi> { name ->
            calls += name
            when (name) {
                "syncManifest" -> manifest
                "myPlaylist" -> PlaylistResponse(id = 1, name = "내 목록")
                "listMusicPlaylists" -> listOf(MusicPlaylistSummary(id = 5, name = "음악"))
                "listLivePlaylist" -> listOf(PlaylistLiveItem(itemId = 1, channelId = 9, name = "뉴스"))
                else -> error("unexpected $name")
            }
        }
        val base = "http://127.0.0.1:9"
        val holder = ApiHolder().apply {
            // Each fake() takes its interface from the ApiBundle parameter in its place; only
            // playlistApi answers anything.
            bundle = ApiBundle(
                base, fake(), fake(), fake(), fake(), fake(), fake(), fake(), fake(), fake(), fake(), fake(),
                playlistApi, fake(), fake(), UrlBuilder(base),
            )
        }
        val session = SessionManager().apply {
            // The server id 1 and user id u1 give the cache key 1:u1 that is read below.
            setAuthenticated(ServerConnection(1, "집", base), "token", UserProfile(userId = "u1", username = "kim"))
        }
        val factory = ApiClientFactory(DeviceInfo(context), { "tv" })
        val router = LibraryRouter(ConnectionConfigurator(factory, session, holder), factory)
        val store = MediaCollectionCacheStore(context)
        val repo = PlaylistRepositoryImpl(router, store, session, CoroutineScope(Job()))

        assertEquals(Outcome.Ok(Unit), repo.synchronizeCache(force = false))
        // The first sync stored the video list with its revision, marked music and live as synced,
        // and kept the live list with channel 9.
        val first = store.readOverview("1:u1")!!
        assertEquals("내 목록", first.video?.name)
        assertEquals("v1", first.videoRevision)
        assertTrue(first.musicSynced && first.liveSynced)
        assertEquals(listOf(9L), first.live.map { it.channelId })
        // The first sync calls the manifest and then all three lists, in this order.
        assertEquals(listOf("syncManifest", "myPlaylist", "listMusicPlaylists", "listLivePlaylist"), calls)

        // Within 15 s an unforced sync makes no call.
        calls.clear()
        repo.synchronizeCache(force = false)
        assertEquals(emptyList<String>(), calls)

        // A forced sync refetches only the list whose revision changed.
        manifest = manifest.copy(video = manifest.video!!.copy(revision = "v2"))
        repo.synchronizeCache(force = true)
        // After the video revision moves to v2, the forced sync fetches only the manifest and
        // myPlaylist, leaves music and live alone, and the stored revision follows.
        assertEquals(listOf("syncManifest", "myPlaylist"), calls)
        assertEquals("v2", store.readOverview("1:u1")!!.videoRevision)
    }
}
