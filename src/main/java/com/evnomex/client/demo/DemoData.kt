/*
 * Holds the fixed in-memory values that the demo repositories return: three libraries, two movies,
 * two show summaries, one season, two episodes and one movie detail. Kotlin builds these values
 * once, on first access to the object, and every caller then shares the same instances.
 * FakeLibraryRepository, FakeMovieRepository and FakeShowRepository read these properties directly
 * and never call a server.
 */
package com.evnomex.client.demo

import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.Library
import com.evnomex.client.core.model.MetadataItem
import com.evnomex.client.core.model.MetadataSection
import com.evnomex.client.core.model.Movie
import com.evnomex.client.core.model.MovieDetail
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.model.Season
import com.evnomex.client.core.model.ShowSummary

/**
 * 데모 모드용 고정 더미 데이터. 데모 저장소들이 쓰는 값을 한 곳에 모아 둔다.
 */
object DemoData {

    /**
     * FakeLibraryRepository.federatedLibraries reuses library ids 1, 2 and 3 to build keys such as
     * "local:1", so changing an id here also changes those keys.
     */
    val libraries: List<Library> = listOf(
        Library(id = 1L, name = "가족 영상", type = "movie"),
        Library(id = 2L, name = "홈 시리즈", type = "tv"),
        Library(id = 3L, name = "내 음악", type = "music"),
    )

    /**
     * Each movie carries exactly one PlaybackSource. This list is returned unchanged for any
     * library, filter or sort, so both movies always appear together.
     */
    val movies: List<Movie> = listOf(
        Movie(
            101L,
            "2019 제주 여행",
            2019,
            null,
            null,
            "가족과 함께한 제주 홈비디오.",
            null,
            listOf(PlaybackSource(9101L, null, "1920x1080", null, null, null, null, null, null, true)),
        ),
        Movie(
            102L,
            "아이 첫 걸음마",
            2021,
            null,
            null,
            "거실에서 찍은 짧은 기록.",
            null,
            listOf(PlaybackSource(9102L, null, "3840x2160", null, null, null, null, null, null, true)),
        ),
    )

    /**
     * FakeShowRepository.shows returns this list as it stands. The seasonCount and episodeCount
     * values are plain literals and are not derived from the seasons or episodes lists below.
     */
    val shows: List<ShowSummary> = listOf(
        ShowSummary(id = 201L, title = "주말 요리 기록", year = 2022, seasonCount = 1, episodeCount = 8),
        ShowSummary(id = 202L, title = "텃밭 일지", year = 2023, seasonCount = 2, episodeCount = 12),
    )

    /**
     * This single season is returned for every show, whatever show or id is passed to either
     * FakeShowRepository.seasons overload.
     */
    val seasons: List<Season> = listOf(
        Season(301L, "시즌 1", 1, 1, episodeCount = 8),
    )

    /**
     * Both episodes are returned for any show and season id, and each carries its own partId.
     */
    val episodes: List<Episode> = listOf(
        Episode(id = 401L, title = "1화 — 봄 파종", seasonNumber = 1, episodeNumber = 1, partId = 9401L),
        Episode(id = 402L, title = "2화 — 첫 수확", seasonNumber = 1, episodeNumber = 2, partId = 9402L),
    )

    /**
     * 데모 영화 디테일 — 개요·장르·sections 만 채우고 나머지는 비워 둔다.
     */
    val movieDetail: MovieDetail = MovieDetail(
        summary = "가족과 함께한 제주 홈비디오.",
        genres = listOf("가족", "여행"),
        metadataSections = listOf(
            MetadataSection(
                key = "credits",
                label = "출연진",
                presentation = "person_row",
                items = listOf(
                    MetadataItem(title = "아빠", subtitle = "촬영"),
                    MetadataItem(title = "엄마", subtitle = "내레이션"),
                ),
            ),
            MetadataSection(
                key = "notes",
                label = "리뷰",
                presentation = "text_card",
                items = listOf(MetadataItem(title = "여행 첫날", subtitle = "공항에서 렌터카까지, 첫날 기록.")),
            ),
        ),
    )
}
