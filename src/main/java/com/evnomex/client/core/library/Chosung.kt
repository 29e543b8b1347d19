package com.evnomex.client.core.library

import java.text.Normalizer
import kotlin.math.roundToInt

/**
 * Grid 버킷 / 스크롤 계산:
 *   - [bucketOf] — sortTitle → 버킷문자(한글 초성 / 영문 대문자 / 그 외 "#").
 *   - 행 기반 scroll↔fraction ([targetItemForFraction] / [scrollFraction]) —
 *     고정 행높이 기준으로 fraction 과 item 인덱스를 상호 변환.
 */
object Chosung {

    private val JAMO = charArrayOf(
        'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
        'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ',
    )

    /**
     * 정렬제목 → 버킷문자. 한글 음절이면 초성 1자, 영문 알파벳이면 대문자,
     * 그 외(숫자·기호·빈값)는 "#".
     */
    fun bucketOf(sortTitle: String?): String {
        val s = sortTitle?.trim()
        val base = s?.let { Normalizer.normalize(it, Normalizer.Form.NFC) } ?: ""
        val c = base.firstOrNull() ?: return "#"
        val cp = c.code
        // 한글 음절: 초성 하나당 588(= 21 중성 × 28 종성) 음절
        if (cp in HANGUL_BASE..HANGUL_LAST)
            return JAMO[(cp - HANGUL_BASE) / 588].toString()
        return when (cp) {
            in 0x61..0x7A, in 0x41..0x5A -> c.uppercaseChar().toString()
            else -> "#"
        }
    }

    /** 총 행 수. totalItems == 0 → 0. */
    fun totalRows(totalItems: Int, columns: Int): Int {
        require(columns > 0)
        if (totalItems <= 0) return 0
        return (totalItems + columns - 1) / columns
    }

    /** 스크롤 가능한 최대 첫 행 인덱스. */
    fun maxFirstRow(totalItems: Int, columns: Int, visibleRows: Int): Int =
        (totalRows(totalItems, columns) - visibleRows.coerceAtLeast(1)).coerceAtLeast(0)

    /** fraction(0..1) → 스크롤 타깃 item 인덱스. totalItems == 0 → null(no-op). */
    fun targetItemForFraction(fraction: Float, totalItems: Int, columns: Int, visibleRows: Int): Int? {
        if (totalItems <= 0) return null
        val row = (fraction.coerceIn(0f, 1f) * maxFirstRow(totalItems, columns, visibleRows)).roundToInt()
        return (row * columns).coerceAtMost(totalItems - 1)
    }

    /** 현재 첫 visible item → 스크롤 fraction(0..1). */
    fun scrollFraction(firstVisibleItemIndex: Int, totalItems: Int, columns: Int, visibleRows: Int): Float {
        val maxRow = maxFirstRow(totalItems, columns, visibleRows)
        if (maxRow == 0) return 0f
        val row = (firstVisibleItemIndex.coerceAtLeast(0) / columns).coerceAtMost(maxRow)
        return row.toFloat() / maxRow.toFloat()
    }

    private const val HANGUL_BASE = '가'.code
    private const val HANGUL_LAST = '힣'.code
}
