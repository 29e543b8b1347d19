/*
 * Builds display values for episodes: a title that skips blank or placeholder names, and a watched
 * fraction clamped to 0..1 that hides negligible progress.
 */
package com.evnomex.client.core.model

const val MIN_VISIBLE_WATCHED_FRACTION = 0.01f

// Placeholder titles such as "S01E02" that carry no real episode name.
private val FAKE_EPISODE_TITLE =
    Regex("^S\\d{1,3}E\\d{1,5}$", RegexOption.IGNORE_CASE)

fun episodeDisplayTitle(title: String?, episodeNumber: Int?, fallback: String = "에피소드"): String {
    // For example, " s01e02 " is trimmed and matches the pattern regardless of case, so it falls
    // through to the numbered label.
    val clean = title?.trim()?.takeUnless { it.isEmpty() || it.matches(FAKE_EPISODE_TITLE) }
    return clean ?: episodeNumber?.let { "에피소드 $it" } ?: fallback
}

fun episodeDisplayTitle(episode: Episode): String = episodeDisplayTitle(episode.title, episode.episodeNumber)

fun watchedFraction(
    positionMs: Long,
    durationMs: Long?,
    percent: Double = 0.0,
    completed: Boolean = false,
): Float? {
    if (completed) return 1f
    val byDuration = durationMs?.takeIf { it > 0 }?.let { positionMs.toFloat() / it.toFloat() }
    val fraction = byDuration ?: (percent / 100.0).toFloat()
    // For example, 500 of 100000 ms gives 0.005, which is below 0.01, so the result is null.
    return fraction.coerceIn(0f, 1f).takeIf { it >= MIN_VISIBLE_WATCHED_FRACTION }
}
