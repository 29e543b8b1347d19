package com.evnomex.client.core.auth

import com.evnomex.client.core.model.ServerCapabilities
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide session authority. Holds the active server's bearer token in a
 * volatile field that can be read synchronously, so it always reflects the
 * current session.
 */
class SessionManager {

    @Volatile private var activeToken: String? = null

    private val _state = MutableStateFlow<SessionState>(SessionState.NoServer)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /** Capabilities of the active server; null means "not discovered". */
    private val _capabilities = MutableStateFlow<ServerCapabilities?>(null)
    val capabilities: StateFlow<ServerCapabilities?> = _capabilities.asStateFlow()

    /** Cleared again whenever the session drops back to no server, login or PIN. */
    fun setCapabilities(caps: ServerCapabilities?) {
        _capabilities.value = caps
    }

    /** Returns the current bearer token each time it is invoked. */
    fun tokenProvider(): () -> String? = { activeToken }

    /** Sets the volatile bearer token immediately. */
    fun setActiveToken(token: String?) {
        activeToken = token
    }

    fun setNoServer() {
        activeToken = null
        _capabilities.value = null
        _state.value = SessionState.NoServer
    }

    fun setNeedsLogin(server: ServerConnection) {
        activeToken = null
        _capabilities.value = null
        _state.value = SessionState.NeedsLogin(server)
    }

    /** Token present but PIN not yet verified this session. */
    fun setNeedsPin(server: ServerConnection, token: String) {
        activeToken = token
        _capabilities.value = null
        _state.value = SessionState.NeedsPin(server)
    }

    fun setAuthenticated(server: ServerConnection, token: String, profile: UserProfile) {
        activeToken = token
        _state.value = SessionState.Authenticated(server, profile)
    }

    /** The server the current state refers to, or null when no server is active. */
    fun currentServer(): ServerConnection? = when (val s = _state.value) {
        is SessionState.Authenticated -> s.server
        is SessionState.NeedsLogin -> s.server
        is SessionState.NeedsPin -> s.server
        SessionState.NoServer -> null
    }
}
