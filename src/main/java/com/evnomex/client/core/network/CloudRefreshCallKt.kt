package com.evnomex.client.core.network

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import retrofit2.HttpException

/** 서버가 재생 문맥을 거절했을 때 돌려주는 오류 값. */
val CLOUD_CONTEXT_REJECTED = AppError.ServerMessage("cloud_context_rejected")

/**
 * 400/403 응답 body 의 detail 이 재생 문맥 거절 문구 중 하나인지 판별한다.
 * body 가 JSON 이 아니거나 detail 이 없으면 false.
 */
fun isCloudContextRejection(
    status: Int,
    body: String?,
): Boolean {
    // Other statuses skip body parsing, and the caller falls back to the plain status mapping.
    if (status != 400 && status != 403) return false
    // A non-JSON body, a non-object root or a non-primitive detail throws inside runCatching and
    // yields false.
    val detail = runCatching {
        Json.parseToJsonElement(body.orEmpty()).jsonObject["detail"]?.jsonPrimitive?.content
    }.getOrNull() ?: return false
    return detail in setOf(
        "유효하지 않은 재생 문맥입니다",
        "재생 문맥이 만료되었거나 변경되었습니다",
        "재생에는 View 문맥(library_view_id)이 필요합니다",
    )
}

/**
 * [safeCall] 과 같이 예외를 [Outcome] 으로 돌려주되, 재생 문맥 거절 응답은
 * [CLOUD_CONTEXT_REJECTED] 로 따로 분류한다. [CancellationException] 만 예외로 전파한다.
 */
suspend fun <T : Any> cloudRefreshCall(
    block: suspend () -> T,
): Outcome<T> = try {
    Outcome.Ok(block())
} catch (e: CancellationException) {
    throw e
} catch (e: HttpException) {
    // If reading the body fails, it is treated as null, so the response is never classed as a
    // rejection.
    val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
    if (isCloudContextRejection(e.code(), body)) {
        Outcome.Err(CLOUD_CONTEXT_REJECTED)
    } else {
        Outcome.Err(e.toAppError())
    }
} catch (e: Exception) {
    Outcome.Err(e.toAppError())
}
