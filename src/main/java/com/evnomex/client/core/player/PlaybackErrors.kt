/*
 * Turns a Media3 PlaybackException into a Korean user-facing message and tests whether it is a
 * decoder-class failure. The codec branch of the message and isDecoderFailure list the same four
 * codes, so they must change together.
 */
package com.evnomex.client.core.player

import androidx.media3.common.PlaybackException

/** 재생 실패를 사용자 친화적 한국어 메시지로 변환한다. */
fun playbackErrorMessage(error: PlaybackException): String = when (error.errorCode) {
    // Connection failure, connection timeout and bad HTTP status all get the network message.
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    -> "네트워크 문제로 재생할 수 없어요."
    // Decoder init, decoder query, decoding and unsupported-format failures get the codec message;
    // any other code falls to else and shows its errorCodeName.
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    -> "이 기기에서 직접 재생할 수 없는 코덱이에요 (HEVC/x265 등). 서버 트랜스코딩이 필요합니다."
    else -> "재생 중 오류가 발생했어요 (${error.errorCodeName})."
}

/** 디코더/포맷 미지원 계열 실패인지. */
fun PlaybackException.isDecoderFailure(): Boolean = errorCode in setOf(
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
)
