/*
 * Turns free-form language values such as codes, aliases and English or Korean names into
 * canonical two-letter codes, and derives a display name, preferring server-registered names over
 * ICU's Korean names. setServerLanguageDisplayNames replaces a shared map that every presentation
 * lookup reads, so registering names later changes later results. The sorting helpers and
 * track-label rewriting all go through the same presentation logic, which is rebuilt on each
 * comparison.
 */
package com.evnomex.client.core.model

import android.icu.text.Collator
import android.icu.util.ULocale
import java.util.Locale

private val koreanLocale = ULocale("ko")
private val koreanCollator: Collator by lazy {
    Collator.getInstance(koreanLocale).apply {
        // PRIMARY strength ignores case and accent differences when ordering Korean display names.
        strength = Collator.PRIMARY
    }
}

/**
 * Maps three-letter ISO codes back to two-letter ones, for example "kor" to "ko". Codes with no
 * three-letter form are dropped, and on a duplicate three-letter key the last entry wins.
 */
private val alpha3ToAlpha2: Map<String, String> by lazy {
    Locale.getISOLanguages()
        .mapNotNull { code ->
            runCatching { ULocale(code).getISO3Language().lowercase(Locale.ROOT) }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { it to code }
        }
        .toMap()
}

/**
 * Volatile, so a map replaced on one thread is seen by readers on other threads.
 */
@Volatile
private var serverDisplayNames: Map<String, String> = emptyMap()

/**
 * ko, kor, korean, cn, zh-CN 같은 언어 표현을 ICU/BCP-47 기반 canonical code로 맞춥니다.
 * 가능하면 2자리 코드로 바꾸고, 알 수 없는 값이면 null을 반환합니다.
 */
internal fun canonicalLanguageCode(value: String?): String? {
    val raw = value
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.replace('_', '-')
        ?.takeIf { it.isNotBlank() }
        ?: return null
    // Placeholder spellings of "unknown" give null instead of a code.
    if (
        raw == "und" ||
        raw == "unk" ||
        raw == "unknown" ||
        raw == "알 수 없음" ||
        raw == "알 수 없는 언어"
    ) {
        return null
    }

    // Turns names and country-style aliases into tags ICU can parse.
    val localeTag = when (raw) {
        "korean", "한국어" -> "ko"
        "english", "영어" -> "en"
        "japanese", "일본어" -> "ja"
        "chinese", "중국어" -> "zh"
        "jp" -> "ja"
        "cn" -> "zh"
        else -> raw
    }
    // Only the language subtag is kept, so "zh-cn" becomes "zh". Tags that do not parse give an
    // empty language or "und", and the function returns null.
    val baseLanguage = ULocale.forLanguageTag(localeTag)
        .language
        .lowercase(Locale.ROOT)
        .takeIf { it.isNotBlank() && it != "und" }
        ?: return null

    val canonical = ULocale.createCanonical(baseLanguage)
        .language
        .lowercase(Locale.ROOT)
    // A round trip through the three-letter code folds variants that share it into the two-letter
    // code. Without a match, the canonical ICU code is returned.
    val iso3 = runCatching { ULocale(canonical).getISO3Language().lowercase(Locale.ROOT) }.getOrNull()
    return iso3?.let(alpha3ToAlpha2::get) ?: canonical
}

/**
 * 서버가 내려준 언어별 표시 이름을 등록합니다.
 * 키는 소문자로 맞추고, 빈 키나 빈 이름은 버립니다. 등록된 이름은 클라이언트
 * ICU 로케일의 이름보다 우선합니다.
 */
fun setServerLanguageDisplayNames(mapping: Map<String, String>) {
    // Replaces the whole map. Keys that differ only in case or surrounding spaces collapse, and
    // the later one wins.
    serverDisplayNames = mapping
        .mapNotNull { (code, name) ->
            val key = code.trim().lowercase(Locale.ROOT).takeIf(String::isNotBlank) ?: return@mapNotNull null
            val value = name.trim().takeIf(String::isNotBlank) ?: return@mapNotNull null
            key to value
        }
        .toMap()
}

private data class LanguagePresentation(
    val original: String,
    val display: String,
    val localizedToKorean: Boolean,
)

private fun languagePresentation(value: String?): LanguagePresentation? {
    val original = value?.trim()?.takeIf(String::isNotBlank) ?: return null
    val rawKey = original.lowercase(Locale.ROOT)
    val canonical = canonicalLanguageCode(original)
    /**
     * The raw key is tried first, so a server entry for "korean" beats one for "ko".
     */
    val serverName = serverDisplayNames[rawKey] ?: canonical?.let(serverDisplayNames::get)
    if (serverName != null) {
        return LanguagePresentation(
            original = original,
            display = serverName,
            localizedToKorean = true,
        )
    }
    if (canonical == null) return null
    val localized = ULocale(canonical)
        .getDisplayLanguage(koreanLocale)
        .trim()
    /**
     * Checks the Hangul compatibility-jamo and syllable ranges. An ICU fallback to a code or a
     * non-Korean name therefore does not count as localized.
     */
    val hasHangul = localized.any { it in '\u3131'..'\u318e' || it in '\uac00'..'\ud7a3' }
    val localizedToKorean = localized.isNotBlank() &&
        !localized.equals(canonical, ignoreCase = true) &&
        hasHangul
    return LanguagePresentation(
        original = original,
        display = if (localizedToKorean) localized else original.uppercase(Locale.ROOT),
        localizedToKorean = localizedToKorean,
    )
}

/**
 * 사용자에게 보여 줄 언어 표시 이름을 만듭니다.
 * 서버가 준 이름이 있으면 그것을, 없으면 ICU의 한국어 명칭을 사용합니다.
 * 그 명칭에 한국어 글자가 없으면 원래 값을 대문자로 보여 주고, 알 수 없는 언어는 null입니다.
 */
fun languageDisplayName(value: String?): String? =
    languagePresentation(value)?.display

fun sortedLanguageValues(values: Iterable<String>): List<String> =
    values.sortedWith { left, right -> compareLanguageValues(left, right) }

fun <T> sortedByLanguage(values: Iterable<T>, language: (T) -> String): List<T> =
    values.sortedWith { left, right ->
        compareLanguageValues(language(left), language(right))
    }

// 한국어 이름이 있는 언어를 먼저, 알 수 없는 값을 마지막에 둡니다.
private fun compareLanguageValues(left: String, right: String): Int {
    val leftValue = languagePresentation(left)
    val rightValue = languagePresentation(right)
    // Unknown values sort after all known ones and tie with each other.
    if (leftValue == null) return if (rightValue == null) 0 else 1
    if (rightValue == null) return -1
    if (leftValue.localizedToKorean != rightValue.localizedToKorean) {
        return if (leftValue.localizedToKorean) -1 else 1
    }
    return if (leftValue.localizedToKorean) {
        koreanCollator.compare(leftValue.display, rightValue.display)
    } else {
        // Values without a Korean name are ordered by their original text, ignoring case.
        leftValue.original.compareTo(rightValue.original, ignoreCase = true)
    }
}

/**
 * 트랙 라벨 앞부분이 트랙 언어와 같은 언어 코드이면 그 부분을 표시 이름으로 바꿉니다.
 */
fun normalizedMediaTrackLabel(label: String?, language: String?, fallback: String): String {
    val raw = label?.trim().orEmpty()
    val display = languageDisplayName(language)
    if (raw.isBlank()) return display ?: fallback
    // Takes the text before " (" or " ·", so "eng (SDH)" yields "eng".
    val languagePrefix = raw.substringBefore(" (").substringBefore(" ·").trim()
    val extracted = languagePrefix.takeIf { value ->
        value.isNotBlank() && value.all { it.isLetter() || it == '-' || it == '_' }
    }
    if (
        extracted == null ||
        display == null ||
        canonicalLanguageCode(extracted) != canonicalLanguageCode(language)
    ) return raw
    // With label "eng (SDH)" and language "en", both canonicalize to "en", so the result is the
    // display name followed by " (SDH)".
    return display + raw.removePrefix(extracted)
}
