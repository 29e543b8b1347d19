package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 스트림 재생 티켓 모델.
 *
 * ticket만 필수이며, 나머지 필드가 없으면 기본값(만료 3600초, *_id는 null)을 쓴다.
 */
@Serializable
data class StreamTicket(
    val ticket: String,
    @SerialName("expires_in") val expiresInSec: Int = 3600,
    @SerialName("library_view_id") val libraryViewId: Long? = null,
    @SerialName("view_item_id") val viewItemId: Long? = null,
)
