package com.evnomex.client.domain.repository

import com.evnomex.client.core.model.UserProfile

/** 로그인 1단계 결과 — 즉시 성공 또는 TOTP 추가 인증이 필요한 상태. */
sealed interface LoginOutcome {

    /**
     * Login is finished here, and no code step follows.
     */
    data class Success(val profile: UserProfile) : LoginOutcome

    /** challengeToken 을 TOTP 코드와 함께 다시 제출해야 한다. */
    data class RequireTotp(val challengeToken: String) : LoginOutcome
}
