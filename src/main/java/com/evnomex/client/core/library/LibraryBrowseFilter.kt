package com.evnomex.client.core.library

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * 카테고리형 필터 상태. key → 선택된 값 목록.
 *
 * [encode] 는 **key → string[] 의 JSON 객체** 문자열을 만든다.
 * 예: `{"genre":["Action","Drama"],"year":["2024"]}`.
 */
data class LibraryBrowseFilter(
    val selections: Map<String, List<String>> = emptyMap(),
) {
    /** [values] 를 key 에 적용한다. [values] 가 비면 해당 key 를 제거한다. */
    fun with(key: String, values: List<String>): LibraryBrowseFilter =
        copy(selections = if (values.isEmpty()) selections - key else selections + (key to values))

    /** [key] 에 현재 선택된 값들 (없으면 빈 리스트). */
    fun selected(key: String): List<String> = selections[key] ?: emptyList()

    val isEmpty: Boolean get() = selections.isEmpty()
    val activeCount: Int get() = selections.size

    /**
     * key → string[] JSON 객체 문자열로 인코딩한다. 선택이 없으면 "" 를 반환한다.
     */
    fun encode(): String {
        if (selections.isEmpty()) return ""
        val obj = buildJsonObject {
            selections.forEach { (key, values) ->
                put(key, JsonArray(values.map { JsonPrimitive(it) }))
            }
        }
        return obj.toString()
    }

    companion object {
        val EMPTY = LibraryBrowseFilter()

        // 필터 key 상수.
        const val FIELD_GENRE = "genre"
        const val FIELD_STUDIO = "studio"
        const val FIELD_YEAR = "year"
        const val FIELD_RATING = "rating"
        const val FIELD_AUDIO_LANG = "audio_lang"
        const val FIELD_SUBTITLE_LANG = "subtitle_lang"
        const val FIELD_DUB = "dub"
        const val FIELD_CONTENT_RATING = "content_rating"
    }
}
