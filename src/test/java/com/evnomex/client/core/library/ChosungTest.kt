/*
 * Checks which index bucket a title falls into: a Hangul syllable gives its initial consonant,
 * doubled ones included, a Latin letter gives its capital and anything else gives #.
 */
package com.evnomex.client.core.library

import org.junit.Assert.assertEquals
import org.junit.Test

class ChosungTest {
    @Test
    fun hangulTitlesBucketByInitialConsonantOthersByLetterOrHash() {
        assertEquals("ㄱ", Chosung.bucketOf("가족"))
        assertEquals("ㄲ", Chosung.bucketOf("꽃"))
        // Leading spaces are skipped before the first character is read.
        assertEquals("ㅅ", Chosung.bucketOf("  사랑"))
        assertEquals("ㅎ", Chosung.bucketOf("힣"))
        assertEquals("A", Chosung.bucketOf("avatar"))
        assertEquals("#", Chosung.bucketOf("2001"))
        assertEquals("#", Chosung.bucketOf(null))
    }
}
