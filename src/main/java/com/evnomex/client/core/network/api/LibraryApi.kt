/*
 * Retrofit suspend endpoints for browsing a server's libraries; every call except the two
 * top-level library lists and the extra-video refresh is scoped by a library id in the path.
 * Movies and shows come back as row or summary lists, then as detail; shows drill down through
 * seasons to episodes, and music goes from artists to albums to album tracks to lyrics.
 */
package com.evnomex.client.core.network.api

import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.ExtraVideoRefresh
import com.evnomex.client.core.model.FederatedLibrariesResponse
import com.evnomex.client.core.model.FilterValuesResponse
import com.evnomex.client.core.model.Library
import com.evnomex.client.core.model.LyricBodyResponse
import com.evnomex.client.core.model.LyricListResponse
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.MovieRow
import com.evnomex.client.core.model.MusicAlbum
import com.evnomex.client.core.model.MusicArtist
import com.evnomex.client.core.model.MusicArtistDetail
import com.evnomex.client.core.model.MusicTrack
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** Library browsing endpoints. Music: tracks are nested under their album. */
interface LibraryApi {
    @GET("libraries") suspend fun libraries(): List<Library>
    @GET("libraries/federated")
    suspend fun federatedLibraries(): FederatedLibrariesResponse
    /**
     * Retrofit leaves out only null query values, so these empty-string defaults are still sent as
     * bare keys: movies(3) requests
     * libraries/3/movies?provider=&filter=&filters=&sort=title&sort_dir=&actor_ppkey=.
     */
    @GET("libraries/{id}/movies") suspend fun movies(
        @Path("id") libraryId: Long,
        @Query("provider") provider: String = "",
        @Query("filter") filter: String = "",
        @Query("filters") filters: String = "",
        @Query("sort") sort: String = "title",
        @Query("sort_dir") sortDir: String = "",
        @Query("actor_ppkey") actorPpkey: String = "",
    ): List<MovieRow>
    /**
     * Takes the same filter and sort parameters as movies but in a different order, so positional
     * arguments do not carry over between the two; named arguments avoid that.
     */
    @GET("libraries/{id}/shows") suspend fun shows(
        @Path("id") libraryId: Long,
        @Query("sort") sort: String = "title",
        @Query("sort_dir") sortDir: String = "",
        @Query("filter") filter: String = "",
        @Query("provider") provider: String = "",
        @Query("actor_ppkey") actorPpkey: String = "",
        @Query("filters") filters: String = "",
    ): List<ShowSummary>
    @GET("libraries/{id}/movies/{movie_id}") suspend fun movieDetail(@Path("id") libraryId: Long, @Path("movie_id") movieId: Long): MovieDetail
    /**
     * Show detail decodes into the same MovieDetail type as a movie.
     */
    @GET("libraries/{id}/shows/{show_id}")
    suspend fun showDetail(@Path("id") libraryId: Long, @Path("show_id") showId: Long): MovieDetail
    /**
     * extra_show_ids is one string passed through as is; the empty default still adds
     * extra_show_ids= to the query.
     */
    @GET("libraries/{id}/shows/{sid}/seasons")
    suspend fun seasons(
        @Path("id") libraryId: Long,
        @Path("sid") showId: Long,
        @Query("extra_show_ids") extraShowIds: String = "",
    ): List<Season>
    /**
     * Requests one page; with the defaults a season longer than 500 episodes needs further calls
     * with offset 500, 1000 and so on.
     */
    @GET("libraries/{id}/shows/{sid}/seasons/{seasonId}/episodes")
    suspend fun episodes(
        @Path("id") libraryId: Long,
        @Path("sid") showId: Long,
        @Path("seasonId") seasonId: Long,
        @Query("limit") limit: Int = 500,
        @Query("offset") offset: Int = 0,
    ): List<Episode>
    /**
     * The music lists default to sort=title, as the video lists do.
     */
    @GET("libraries/{id}/artists") suspend fun artists(@Path("id") libraryId: Long, @Query("sort") sort: String = "title"): List<MusicArtist>
    @GET("libraries/{id}/artists/{artist_id}") suspend fun artistDetail(@Path("id") libraryId: Long, @Path("artist_id") artistId: Long): MusicArtistDetail
    @GET("libraries/{id}/artists/{artist_id}/albums") suspend fun artistAlbums(@Path("id") libraryId: Long, @Path("artist_id") artistId: Long, @Query("sort") sort: String = "title"): List<MusicAlbum>
    @GET("libraries/{id}/albums") suspend fun albums(@Path("id") libraryId: Long, @Query("sort") sort: String = "title"): List<MusicAlbum>
    @GET("libraries/{id}/albums/{album_id}/tracks") suspend fun albumTracks(@Path("id") libraryId: Long, @Path("album_id") albumId: Long): List<MusicTrack>
    /** A track's lyric tracks. */
    @GET("libraries/{id}/tracks/{track_id}/lyrics") suspend fun trackLyrics(@Path("id") libraryId: Long, @Path("track_id") trackId: Long): LyricListResponse
    /** Body of one lyric track. */
    @GET("libraries/{id}/tracks/{track_id}/lyrics/{lyric_id}") suspend fun lyricBody(@Path("id") libraryId: Long, @Path("track_id") trackId: Long, @Path("lyric_id") lyricId: Long): LyricBodyResponse
    /**
     * content_type has no default and must be given; field defaults to empty and is sent as
     * field=.
     */
    @GET("libraries/{id}/filter_values") suspend fun filterValues(
        @Path("id") libraryId: Long,
        @Query("content_type") contentType: String,
        @Query("field") field: String = "",
    ): FilterValuesResponse
    /** Re-fetches an extra video from its refresh URL. */
    @GET suspend fun refreshExtraVideo(@Url refreshUrl: String): ExtraVideoRefresh
}
