package com.evnomex.client.feature.tv

import com.evnomex.client.core.library.LibrarySortOrder
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.MetadataSection
import com.evnomex.client.core.model.Season
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

private fun tvMetadataSectionRank(section: MetadataSection): Int {
    val identity = "${section.key} ${section.label}".lowercase()
    val actions = section.items.mapNotNull { it.action?.type }.toSet()
    // Keywords in the section identity take precedence over the presentation type.
    return when {
        identity.contains("cast") || identity.contains("credit") || identity.contains("출연") -> 0
        // "preview" contains "review", so this check must come before the review check or preview
        // sections would rank as reviews.
        identity.contains("extra") || identity.contains("preview") || identity.contains("부가") -> 2
        identity.contains("review") || identity.contains("리뷰") -> 1
        identity.contains("provider") || identity.contains("availability") || identity.contains("제공처") -> 3
        section.presentation == "person_row" -> 0
        section.presentation == "text_card" -> 1
        section.presentation == "video_row" || actions.contains("play_preview") -> 2
        section.presentation == "tag_row" -> 3
        else -> 4
    }
}

internal fun seasonLabel(season: Season): String =
    season.title?.trim()?.takeIf { it.isNotEmpty() } ?: "시즌 ${season.displaySeasonNo}"

fun normalizeTvSeasons(seasons: List<Season>): List<Season> = seasons.groupBy { it.displaySeasonNo }
    .toSortedMap()
    .values
    .map { group ->
        group.firstOrNull { it.index == it.displaySeasonNo }
            ?: group.maxByOrNull { it.episodeCount }
            ?: group.first()
    }

fun directEntrySeason(seasonDisplayMode: String, seasons: List<Season>): Season? {
    if (seasonDisplayMode != "hide_single" || seasons.isEmpty()) return null
    // A lone season is entered directly whatever its number.
    if (seasons.size == 1) return seasons.first()
    val seasonOne = seasons.firstOrNull { it.displaySeasonNo == 1 } ?: return null
    // Season 1 is entered directly only when every other season is numbered 0 or 100.
    return seasonOne.takeIf { seasons.all { season -> season.id == seasonOne.id || season.displaySeasonNo == 0 || season.displaySeasonNo == 100 } }
}

fun orderEpisodesForTvView(episodes: List<Episode>): List<Episode> = episodes.toList()

internal fun libraryPosterSubtitle(
    order: LibrarySortOrder,
    year: Int?,
    addedAt: String?,
): String? = when (order) {
    LibrarySortOrder.ADDED, LibrarySortOrder.LATEST_EPISODE -> relativeTimeLabel(addedAt) ?: year?.toString()
    else -> year?.toString()
}

private fun relativeTimeLabel(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val time = runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        ?: return null
    // Clamped so timestamps in the future show the "just now" label.
    val seconds = Duration.between(time, Instant.now()).seconds.coerceAtLeast(0)
    return when {
        seconds < 60 -> "방금"
        seconds < 3_600 -> "${seconds / 60}분 전"
        seconds < 86_400 -> "${seconds / 3_600}시간 전"
        seconds < 172_800 -> "하루 전"
        seconds < 2_592_000 -> "${seconds / 86_400}일 전"
        // Months are 30-day units, so 40 days (3,456,000 s) gives 1.
        seconds < 31_536_000 -> "${seconds / 2_592_000}개월 전"
        else -> "${seconds / 31_536_000}년 전"
    }
}

fun episodeJumpIndex(episodes: List<Episode>, number: Int): Int? {
    val exact = episodes.indexOfFirst { it.episodeNumber == number }
    if (exact >= 0) return exact
    // Falls back to treating number as a 1-based position: 3 maps to index 2 if it exists; 0 or
    // out-of-range numbers give null.
    val approximate = number - 1
    return approximate.takeIf { it in episodes.indices }
}
