/*
 * Checks that an origin supports real seeking by sending a one-byte Range request at the given
 * offset. The origin passes only if it answers 206 with a Content-Range whose start equals that
 * offset and whose total matches expectedLength when both are known. Every exception during the
 * request becomes Rejected naming the exception class, so verify itself does not throw.
 */
package com.evnomex.client.core.player.native_

import okhttp3.OkHttpClient
import okhttp3.Request

/** origin 이 Range 요청에 206 을 정확히 돌려줘 시크가 실제로 되는지 확인한다. */
object RangeProbe {

    sealed interface Result {
        data object Ok : Result
        data class Rejected(val reason: String) : Result
    }

    private val CONTENT_RANGE = Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""", RegexOption.IGNORE_CASE)

    fun verify(
        url: String,
        headers: Map<String, String>,
        position: Long,
        expectedLength: Long?,
        client: OkHttpClient = MediaHttp.client,
    ): Result {
        val at = position.coerceAtLeast(0L)
        val request = Request.Builder().url(url).apply {
            headers.forEach { (name, value) -> header(name, value) }
            // Position 500 requests "bytes=500-500"; a negative position is coerced to 0 first.
            header("Range", "bytes=$at-$at")
            // Asking for identity encoding keeps the returned byte range tied to the raw body
            // rather than a compressed form.
            header("Accept-Encoding", "identity")
        }.build()

        return try {
            client.newCall(request).execute().use { response ->
                if (response.code != 206) {
                    return Result.Rejected("206 이 아님(${response.code})")
                }
                val contentRange = response.header("Content-Range")
                    ?: return Result.Rejected("Content-Range 없음")
                evaluate(contentRange, at, expectedLength)
            }
        } catch (e: Exception) {
            Result.Rejected("요청 실패: ${e.javaClass.simpleName}")
        }
    }

    internal fun evaluate(contentRange: String, at: Long, expectedLength: Long?): Result {
        val match = CONTENT_RANGE.find(contentRange.trim())
            ?: return Result.Rejected("Content-Range 형식 불일치: $contentRange")
        val start = match.groupValues[1].toLongOrNull()
            ?: return Result.Rejected("시작 위치를 읽을 수 없음: $contentRange")
        if (start != at) return Result.Rejected("시작 위치가 다름($start ≠ $at)")

        // A "*" or unparsable total leaves this null, which skips the length check; "bytes
        // 0-0/1234" with expectedLength 1234 yields Ok.
        val total = match.groupValues[3].takeIf { it != "*" }?.toLongOrNull()
        if (expectedLength != null && total != null && total != expectedLength) {
            return Result.Rejected("전체 길이가 다름($total ≠ $expectedLength)")
        }
        return Result.Ok
    }
}
