package com.evnomex.client.feature.tv

import com.evnomex.client.core.model.DecisionResponse
import com.evnomex.client.core.model.Episode
import com.evnomex.client.core.model.PlaybackSource
import com.evnomex.client.core.model.Season

// Builds quality badge labels (resolution and HDR kind) for the best of the given sources,
// preferring the largest file, then the highest resolution, then the highest bitrate.
fun tvMediaBadgeLabels(sources: List<PlaybackSource>): List<String> {
    val source = sources.maxWithOrNull(
        compareBy<PlaybackSource>(
            { it.fileSize ?: 0L },
            { PlaybackSource.normalizedResolutionClass(it) ?: 0 },
            { it.bitrateBps ?: 0L }
        )
    ) ?: return emptyList()
    // Strips separators so "Dolby_Vision" and "dolby-vision" both match "dolbyvision".
    val hdr = source.hdrFormat.orEmpty().lowercase()
        .replace("_", "")
        .replace("-", "")

    return buildList {
        val resolution = PlaybackSource.normalizedResolutionClass(source)
        when {
            resolution != null && resolution >= 2160 -> add("ULTRA HD")
            resolution != null && resolution >= 1080 -> add("FHD")
            resolution != null && resolution >= 720 -> add("HD")
        }
        when {
            // Checked before HDR, so a source gets at most one dynamic-range badge.
            hdr.contains("dolbyvision") ||
                hdr.contains("dovi") ||
                hdr == "dv"
                -> add("DOLBY VISION")
            // A value containing "sdr" gets no HDR badge even if it also contains "hdr".
            hdr.contains("hdr") && !hdr.contains("sdr") -> add("HDR")
        }
    }.distinct()
}

fun decisionBadgeSource(
    decision: DecisionResponse,
    knownSources: List<PlaybackSource>
): PlaybackSource? {
    // Keeps the known codec when it carries Atmos/JOC or when the selected codec is missing.
    fun richerAudio(selectedCodec: String?, knownCodec: String?): String? {
        val selectedNormalized = selectedCodec.orEmpty().lowercase()
        val knownNormalized = knownCodec.orEmpty().lowercase()
        if (knownNormalized.contains("atmos") ||
            knownNormalized.contains("joc") ||
            selectedCodec.isNullOrBlank()
        ) {
            return knownCodec
        }
        return selectedCodec
    }

    val selected = decision.selected ?: return null
    val known = knownSources.firstOrNull { it.partId == selected.partId }
    // Folds left to right, so the first codec found is kept and a later one replaces it only if it
    // mentions Atmos or JOC, e.g. ["eac3", "eac3 joc"] gives "eac3 joc".
    val richestAudioCodec = listOfNotNull(
        selected.audioCodec,
        decision.sourceAudio?.codec,
        decision.playbackInfo?.sourceAudio?.codec,
        decision.playbackInfo?.audio?.sourceCodec
    ).fold(null as String?) { richest, candidate ->
        richerAudio(richest, candidate)
    }
    return PlaybackSource(
        partId = selected.partId,
        durationSec = selected.durationSec ?: known?.durationSec,
        resolution = selected.resolution ?: known?.resolution,
        resolutionClass = known?.resolutionClass,
        normalizedResolutionClass = selected.normalizedResolutionClass ?: known?.normalizedResolutionClass,
        bitrateBps = selected.bitrateBps ?: known?.bitrateBps,
        videoCodec = selected.videoCodec ?: known?.videoCodec,
        audioCodec = richerAudio(richestAudioCodec, known?.audioCodec),
        audioChannels = known?.audioChannels,
        audioClientCompatible = known?.audioClientCompatible ?: false,
        hdrFormat = selected.hdrFormat ?: known?.hdrFormat,
        fileSize = known?.fileSize
    )
}

fun representativeTvSeason(seasons: List<Season>): Season? {
    val comparator = compareBy<Season> { it.displaySeasonNo }.thenBy { it.id }
    // Falls back to the lowest number, 0 or below, when no season is positive.
    return seasons.filter { it.displaySeasonNo > 0 }.minWithOrNull(comparator)
        ?: seasons.minWithOrNull(comparator)
}

fun representativeTvEpisode(episodes: List<Episode>): Episode? {
    // A null number sorts last, so if there is no positive number, episode 0 beats an unnumbered
    // one.
    val comparator = compareBy<Episode> { it.episodeNumber ?: Int.MAX_VALUE }.thenBy { it.id }
    return episodes.filter { (it.episodeNumber ?: 0) > 0 }.minWithOrNull(comparator)
        ?: episodes.minWithOrNull(comparator)
}
