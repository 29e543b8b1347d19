package com.evnomex.client.core.network

import com.evnomex.client.core.image.ServerImageResolver

/**
 * 현재 활성 ApiBundle 과 그 서버에 맞는 ServerImageResolver 를 담아 두는 공유 컨테이너.
 */
class ApiHolder {
    /**
     * Volatile so other threads see new values, but the two fields are written separately, not as
     * one atomic update.
     */
    @Volatile var bundle: ApiBundle? = null
    @Volatile var imageResolver: ServerImageResolver? = null
}
