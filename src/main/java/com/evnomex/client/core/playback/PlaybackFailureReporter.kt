/*
 * Reports playback failures to the server at most once per federated id, part and error code for
 * the lifetime of one instance. report builds a dedupe key and records it under a lock, then
 * gathers the device id, platform and client profile from the injected providers. It sends the
 * request on the given scope without waiting. classify maps the raw error code to a coarse kind by
 * substring.
 */
package com.evnomex.client.core.playback

import com.evnomex.client.core.model.ClientProfilePayload
import com.evnomex.client.core.model.PlaybackReportRequest
import com.evnomex.client.domain.repository.PlaybackRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 재생 중단(에러) 결과를 서버로 보고한다. 같은 에러가 반복 보고되지 않도록 파트·
 * 에러 조합별 1회만 보고하며, 기기식별자·플랫폼·기기 정보(ClientProfilePayload)를 함께
 * 전달한다. 키는 연합 id(federatedId)를 포함한다.
 */
class PlaybackFailureReporter(
    private val playbackRepository: PlaybackRepository,
    private val deviceIdProvider: () -> String,
    private val platformProvider: () -> String,
    private val clientProfileProvider: () -> ClientProfilePayload,
    private val scope: CoroutineScope
) {
    /**
     * Keys already reported; nothing removes them, so a repeated failure is dropped until a new
     * reporter is created.
     */
    private val reported = HashSet<String>()

    fun report(
        partId: Long,
        metadataItemId: Long?,
        federatedId: String?,
        errorCode: String?,
        errorDetail: String?,
        positionMs: Long?,
        decisionMode: String?,
        player: String = "exo"
    ) {
        // 연합 id·파트·에러 코드 조합별로 한 번만 보고한다. 기기 식별자는 키에 넣지 않는다.
        val key = "${federatedId ?: "local"}/$partId/${errorCode ?: "?"}"
        // add returns false for a key already present, which ends the call before any provider
        // runs; the lock keeps two concurrent calls with the same key from both reporting. For
        // example, a null federatedId, part 42 and no error code give "local/42/?".
        synchronized(reported) { if (!reported.add(key)) return }
        val request = PlaybackReportRequest(
            partId = partId,
            metadataItemId = metadataItemId,
            deviceId = deviceIdProvider(),
            platform = platformProvider(),
            player = player,
            decisionMode = decisionMode,
            errorKind = classify(errorCode),
            errorCode = errorCode,
            errorDetail = errorDetail?.take(500),
            positionMs = positionMs,
            clientProfile = clientProfileProvider()
        )
        // report returns before the request is sent, and the outcome of reportFailure is not
        // observed here.
        scope.launch { playbackRepository.reportFailure(request, federatedId) }
    }

    private companion object {
        /**
         * Checks run in order on the upper-cased code and the first match wins:
         * "ERROR_CODE_DECODING_FAILED" gives decoder, "io_network_connection_failed" gives network
         * through "IO_", and null or anything unmatched gives unknown.
         */
        fun classify(errorCode: String?): String {
            val code = (errorCode ?: "").uppercase()
            return when {
                "DECOD" in code -> "decoder"
                "IO_" in code || "NETWORK" in code || "HTTP" in code || "TIMEOUT" in code -> "network"
                "PARSING" in code || "CONTAINER" in code -> "source"
                else -> "unknown"
            }
        }
    }
}
