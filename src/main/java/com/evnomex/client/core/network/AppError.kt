package com.evnomex.client.core.network

/**
 * 서버 호출 실패를 분류한 오류 모델. 호출부는 [AppError] 의 종류로 분기한다.
 */
sealed interface AppError {
    /** 401 - 토큰 만료. */
    data object TokenExpired : AppError

    /** 403 - 권한 없음. */
    data object PermissionDenied : AppError

    /** 기기가 네트워크에 연결되어 있지 않음. */
    data object NetworkOffline : AppError

    /** 재생 티켓 만료. */
    data object TicketExpired : AppError

    /** IOException - 서버에 도달하지 못함. */
    data object ServerOffline : AppError

    /** 409 - 상태 충돌. */
    data object Conflict : AppError

    /** 404 - 리소스 없음. */
    data object NotFoundOrMissing : AppError

    /** 서버 쪽 사유를 담은 메시지 문자열을 그대로 보존한다. */
    data class ServerMessage(val text: String) : AppError

    /** 그 외.
     *
     * detail = 원본 예외 메시지, 또는 HttpException 이면 "HTTP <code>" 라벨.
     */
    data class Unknown(val detail: String? = null) : AppError
}
