package com.evnomex.client.core.network

import java.io.IOException
import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * 성공 값만 변환하고 오류는 그대로 전파한다.
 */
inline fun <T : Any, R : Any> Outcome<T>.map(transform: (T) -> R): Outcome<R> = when (this) {
    is Outcome.Ok -> Outcome.Ok(transform(value))
    is Outcome.Err -> this
}

/**
 * Example: HTTP 500 gives Unknown("HTTP 500"), and a non-HTTP exception with no message gives
 * Unknown(null).
 */
fun Throwable.toAppError(): AppError = when (this) {
    // 서버에 도달하지 못한 입출력 실패
    is IOException -> AppError.ServerOffline
    is HttpException -> when (code()) {
        401 -> AppError.TokenExpired
        403 -> AppError.PermissionDenied
        404 -> AppError.NotFoundOrMissing
        409 -> AppError.Conflict
        else -> AppError.Unknown("HTTP ${code()}")
    }
    // 그 외 예외는 원본 메시지를 detail 로 보존한다.
    else -> AppError.Unknown(message)
}

/**
 * 예외를 던지지 않고 Outcome 으로 돌려준다. [CancellationException] 만 예외로 전파 — 취소는 삼키면
 * 코루틴 구조가 깨진다.
 */
suspend inline fun <T : Any> safeCall(block: suspend () -> T): Outcome<T> = try {
    Outcome.Ok(block())
} catch (e: Throwable) {
    // Catching Throwable also catches Errors, so everything except cancellation ends up as Err.
    if (e is CancellationException) throw e
    Outcome.Err(e.toAppError())
}
