package com.evnomex.client

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

internal fun JSONObject.item(key: String, id: Long): JSONObject =
    getJSONArray(key).let { a -> (0 until a.length()).map(a::getJSONObject).first { it.getLong("id") == id } }

internal fun AppDriver.openLibrary(name: String, count: String) {
    signIn()
    waitFor("서버가 구성한 홈")
    click(name)
    waitFor(count)
}

internal fun AppDriver.focusedTitle() = focused().firstOrNull()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class LibraryTest {
    /** 42 more movies, six for each initial ㄴ..ㅇ ("나 영화 1" .. "아 영화 6"): 45 in all, so the letter rail shows (> 36). */
    private fun addMovies(catalog: JSONObject) {
        val movies = catalog.getJSONArray("movies")
        "나다라마바사아".forEachIndexed { letter, c ->
            for (n in 1..6) {
                val id = 600 + letter * 6 + n
                val part = JSONObject().put("part_id", 6000 + id).put("file", "media/sample_h264_aac.mp4").put("duration_sec", 2.0)
                movies.put(JSONObject().put("id", id).put("library_id", 1).put("title", "$c 영화 $n").put("year", 2000 + n)
                    .put("parts", JSONArray().put(part)))
            }
        }
    }

    @Test
    fun movieGridScrollsFastJumpsByLetterAndRestoresTheOpenedCardOnReturn() {
        AppDriver.start(::addMovies).use { app ->
            app.openLibrary("영화", "45개")
            app.waitUntil("the filter card focused") { app.focused() == listOf("필터") }
            app.press(KEYCODE_DPAD_DOWN)
            app.press(KEYCODE_DPAD_DOWN)
            app.waitUntil("the second row") { app.focusedTitle() == "나 영화 5" }
            // Held DOWN scrolls six cards every 80 ms; the release settles focus on the card it reached.
            app.hold(KEYCODE_DPAD_DOWN, 6)
            app.waitUntil("focus two rows further") { app.focusedTitle() == "라 영화 5" }
            // A row's last card moves RIGHT to its letter; OK on a letter scrolls there and LEFT focuses its first card.
            repeat(6) { app.press(KEYCODE_DPAD_RIGHT) }
            app.waitUntil("the rail's ㅁ") { app.focused() == listOf("ㅁ") }
            app.press(KEYCODE_DPAD_UP)
            app.press(KEYCODE_DPAD_CENTER)
            app.press(KEYCODE_DPAD_LEFT)
            app.waitUntil("the first ㄹ card") { app.focusedTitle() == "라 영화 1" }
            app.press(KEYCODE_DPAD_CENTER)
            app.waitFor("시청 완료로 표시")
            app.press(KEYCODE_BACK)
            app.waitUntil("the opened card focused again") { app.focusedTitle() == "라 영화 1" }
        }
    }

    @Test
    fun sortPicksFlipTheDirectionAndFilterValuesNarrowTheGrid() {
        AppDriver.start().use { app ->
            app.openLibrary("영화", "3개")
            fun titles() = app.texts().filter { it in setOf("Another Test Film", "가족 여행", "첫 번째 시험 영화") }
            assertEquals(listOf("Another Test Film", "가족 여행", "첫 번째 시험 영화"), titles())
            assertFalse("three movies get no letter rail", app.has("ㄱ"))
            // A new order starts in its own direction (year: newest first); picking it again flips it.
            app.click("제목")
            app.waitFor("정렬")
            app.click("연도")
            app.waitUntil("newest first") { titles() == listOf("Another Test Film", "첫 번째 시험 영화", "가족 여행") }
            app.click("연도")
            app.waitFor("정렬")
            app.click("연도")
            app.waitUntil("oldest first") { titles() == listOf("가족 여행", "첫 번째 시험 영화", "Another Test Film") }
            assertTrue(app.server.requestLog.any { "sort=year&sort_dir=asc" in it })

            // Values of one field are OR-ed: 액션 or 코미디.
            app.click("필터")
            app.click("장르")
            app.waitFor("코미디")
            app.click("액션")
            app.click("코미디")
            app.click("적용")
            app.waitUntil("two movies") { app.has("2개") && titles() == listOf("가족 여행", "Another Test Film") }
            assertTrue(app.has("필터 1"))
            // Fields are AND-ed; the rating field offers the app's thresholds (this one sends tmdb:gte:8).
            app.click("필터 1")
            app.click("평점")
            app.click("TMDB 8점 이상")
            app.click("적용")
            app.waitUntil("one movie") { app.has("필터 2") && titles() == listOf("가족 여행") }
            app.click("결과 닫기")
            app.waitFor("3개")
        }
    }

    @Test
    fun showGridOpensAShowsSeasonsOrEntersItsOnlySeason() {
        AppDriver.start().use { app ->
            app.openLibrary("TV 프로그램", "2개")
            app.click("시험 드라마")
            app.waitFor("에피소드 2개")
            assertTrue(app.has("시즌 2"))
            app.press(KEYCODE_BACK)
            // The library's season display mode is hide_single: a one-season show opens on its episodes.
            app.click("Mini Series")
            app.waitFor("1.  Pilot")
            assertTrue(app.server.requestLog.any { it.startsWith("GET /libraries/2/shows/202/seasons/2201/episodes") })
        }
    }

    @Test
    fun detailSectionsOpenRelatedResultsByProviderAndByActor() {
        // This movie's credit of 이준호 opens the actor's other movies.
        AppDriver.start { it.item("movies", 101).getJSONArray("cast").getJSONObject(1).put("action", "actor_ppkey") }.use { app ->
            app.openLibrary("영화", "3개")
            app.click("첫 번째 시험 영화")
            app.click("이준호")
            app.waitUntil("이준호's movies") { app.has("2개") && app.has("Another Test Film") && !app.has("가족 여행") }
            assertTrue(app.server.requestLog.any { it.startsWith("GET /libraries/1/movies?") && "actor_ppkey=5002" in it })
            app.press(KEYCODE_BACK)
            app.click("netflix")
            app.waitUntil("netflix's movies") { app.has("1개") && app.has("첫 번째 시험 영화") && !app.has("가족 여행") }
            assertTrue(app.server.requestLog.any { it.startsWith("GET /libraries/1/movies?provider=netflix") })
            // Clearing a related result goes back to the plain library.
            app.click("결과 닫기")
            app.waitUntil("the plain library's filter card focused") { app.has("3개") && app.focused() == listOf("필터") }
            app.press(KEYCODE_DPAD_LEFT)
            app.click("TV 프로그램")
            app.waitFor("2개")
            app.click("시험 드라마")
            app.click("이준호")
            app.waitUntil("이준호's shows") { app.has("1개") && app.has("시험 드라마") && !app.has("Mini Series") }
            assertTrue(app.server.requestLog.any { it.startsWith("GET /libraries/2/shows?") && "actor_ppkey=5002" in it })
        }
    }
}
