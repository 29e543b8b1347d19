package com.evnomex.client.core.auth

import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.model.UserProfile

sealed interface SessionState {
    /** No saved server selected yet. */
    data object NoServer : SessionState

    /** Server selected but no/invalid token — user must log in. */
    data class NeedsLogin(val server: ServerConnection) : SessionState

    /** Logged in but PIN not yet verified for this session. */
    data class NeedsPin(val server: ServerConnection) : SessionState

    /** Fully authenticated and ready for protected requests. */
    data class Authenticated(val server: ServerConnection, val profile: UserProfile) : SessionState
}
