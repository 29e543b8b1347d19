/*
 * Handles sign-in, account switching, PIN changes and account removal for one or more saved
 * servers, turning each server reply into an Outcome. Every request first points the configurator
 * at a base URL, then calls the auth or session API that it currently holds. The login paths
 * return RequireTotp when the server sends back a challenge; otherwise they pass the token to
 * finishLogin. finishLogin makes the token active, fetches the profile and saves the account, its
 * token and the active choice before marking the session authenticated. The removal paths clear
 * local data and then call activateAfterRemoval to choose what the session shows next.
 */
package com.evnomex.client.data.repository

import com.evnomex.client.core.auth.SavedServerStore
import com.evnomex.client.core.auth.SessionManager
import com.evnomex.client.core.auth.TokenStore
import com.evnomex.client.core.auth.canAddTvAccount
import com.evnomex.client.core.model.AccountPinRequest
import com.evnomex.client.core.model.AccountPinSetRequest
import com.evnomex.client.core.model.AdoptAdminRequest
import com.evnomex.client.core.model.LoginRequest
import com.evnomex.client.core.model.LoginResponse
import com.evnomex.client.core.model.ServerConnection
import com.evnomex.client.core.model.SetupNeededResponse
import com.evnomex.client.core.model.TotpRequest
import com.evnomex.client.core.model.TvLoginRedeemRequest
import com.evnomex.client.core.model.UserProfile
import com.evnomex.client.core.network.AppError
import com.evnomex.client.core.network.ConnectionConfigurator
import com.evnomex.client.core.network.DeviceInfo
import com.evnomex.client.core.network.Outcome
import com.evnomex.client.core.network.toAppError
import com.evnomex.client.core.network.api.AuthApi
import com.evnomex.client.core.network.api.SessionApi
import com.evnomex.client.domain.repository.AuthRepository
import com.evnomex.client.domain.repository.LoginOutcome
import java.util.concurrent.CancellationException

/** [AuthRepository] implementation backed by [SessionManager] and the saved-server and token stores. */
class AuthRepositoryImpl(
    private val configurator: ConnectionConfigurator,
    private val session: SessionManager,
    private val tokenStore: TokenStore,
    private val savedServers: SavedServerStore,
    /** Supplies the device and app names sent on login. */
    private val deviceInfo: DeviceInfo,
) : AuthRepository {

    override suspend fun setupNeeded(baseUrl: String): Outcome<SetupNeededResponse> {
        // configureFor runs inside runCatching, so a failure while building the client becomes an
        // Err like a failed request does.
        return runCatching { configurator.configureFor(baseUrl).authApi.setupNeeded() }
            .fold<Outcome<SetupNeededResponse>, SetupNeededResponse>(
                { Outcome.Ok(it) },
                {
                    // The imported CancellationException is the type coroutines use for
                    // cancellation, so it is rethrown to let cancellation reach the caller instead
                    // of becoming an Err.
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )
    }

    override suspend fun adoptAdmin(
        baseUrl: String,
        sourceUrl: String,
        username: String,
        password: String,
    ): Outcome<LoginOutcome> {
        // Here configureFor is outside runCatching, so an exception from it reaches the caller
        // rather than becoming an Err.
        val api = configurator.configureFor(baseUrl).authApi
        val loginOut = runCatching {
            api.adoptAdmin(AdoptAdminRequest(sourceUrl, username, password))
        }.fold<Outcome<LoginResponse>, LoginResponse>(
            { Outcome.Ok(it) },
            {
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
        if (loginOut is Outcome.Err) return Outcome.Err(loginOut.error)
        // The cast holds because the Err case has already returned.
        val resp = (loginOut as Outcome.Ok).value
        // The source host asks for a second factor before the adoption completes.
        if (resp.sourceChallengeToken != null) {
            return Outcome.Ok(LoginOutcome.RequireTotp(resp.sourceChallengeToken))
        }
        // A reply with neither a source challenge nor a token has nothing to log in with, so it
        // ends as an Unknown error.
        val token = resp.token ?: return Outcome.Err(AppError.Unknown("토큰 없음"))
        // The typed username is only a fallback argument; finishLogin builds the account id from
        // the username in the fetched profile.
        return finishLogin(baseUrl, token, resp.username ?: username)
    }

    override suspend fun adoptAdminTotp(
        baseUrl: String,
        sourceUrl: String,
        challengeToken: String,
        code: String,
    ): Outcome<LoginOutcome> {
        // Reuse the currently configured client if there is one.
        val api = configurator.current()?.authApi ?: configurator.configureFor(baseUrl).authApi
        // The second step sends no username or password; the challenge token and code from the
        // first reply take their place.
        val out = runCatching {
            api.adoptAdmin(AdoptAdminRequest(sourceUrl, null, null, challengeToken, code))
        }.fold<Outcome<LoginResponse>, LoginResponse>(
            { Outcome.Ok(it) },
            {
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
        if (out is Outcome.Err) return Outcome.Err(out.error)
        val resp = (out as Outcome.Ok).value
        val token = resp.token ?: return Outcome.Err(AppError.Unknown("토큰 없음"))
        // An empty username is passed when the reply has none, which is harmless because
        // finishLogin does not derive the id from this argument.
        return finishLogin(baseUrl, token, resp.username ?: "")
    }

    override suspend fun login(baseUrl: String, username: String, password: String): Outcome<LoginOutcome> {
        // Account cap: reject when at capacity and the account would be new; a re-login of an
        // already saved account is never blocked.
        val prospectiveId = SavedServerStore.deriveId(baseUrl, username.trim())
        // Example: if the trimmed username on this server matches a saved id, get is non-null and
        // the cap check is skipped at any count; for a new id, canAddTvAccount decides from the
        // current number of saved accounts.
        if (savedServers.get(prospectiveId) == null && !canAddTvAccount(savedServers.list().size)) {
            return Outcome.Err(AppError.Unknown("이 TV에는 계정을 최대 8개까지 저장할 수 있습니다."))
        }
        val api = configurator.configureFor(baseUrl).authApi
        val out = runCatching {
            api.login(LoginRequest(username, password, deviceInfo.deviceName, deviceInfo.appName))
        }.fold<Outcome<LoginResponse>, LoginResponse>(
            { Outcome.Ok(it) },
            {
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
        if (out is Outcome.Err) return Outcome.Err(out.error)
        val resp = (out as Outcome.Ok).value
        // Both conditions must hold; a reply with requireTotp set but no challenge token falls
        // through to the token check and fails there if no token came back.
        if (resp.requireTotp && resp.challengeToken != null) {
            return Outcome.Ok(LoginOutcome.RequireTotp(resp.challengeToken))
        }
        val token = resp.token ?: return Outcome.Err(AppError.Unknown("토큰 없음"))
        // The username is passed untrimmed, but it only feeds the call and not the saved id.
        return finishLogin(baseUrl, token, username)
    }

    override suspend fun loginTotp(
        baseUrl: String,
        challengeToken: String,
        code: String,
        trustDevice: Boolean,
    ): Outcome<LoginOutcome> {
        // Reuse the currently configured client if there is one.
        val api = configurator.current()?.authApi ?: configurator.configureFor(baseUrl).authApi
        val r = runCatching {
            api.loginTotp(TotpRequest(challengeToken, code, trustDevice))
        }.fold<Outcome<LoginResponse>, LoginResponse>(
            { Outcome.Ok(it) },
            {
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
        if (r is Outcome.Err) return Outcome.Err(r.error)
        val resp = (r as Outcome.Ok).value
        val token = resp.token ?: return Outcome.Err(AppError.Unknown("토큰 없음"))
        return finishLogin(baseUrl, token, resp.username ?: "")
    }

    override suspend fun loginWithTvTicket(baseUrl: String, ticket: String): Outcome<LoginOutcome> {
        // The username is known only after the ticket is redeemed, so this check uses the saved
        // count alone and does not exempt a re-login of an account that is already saved.
        if (!canAddTvAccount(savedServers.list().size)) {
            return Outcome.Err(AppError.Unknown("이 TV에는 계정을 최대 8개까지 저장할 수 있습니다."))
        }
        val api = configurator.configureFor(baseUrl).authApi
        val out = runCatching {
            api.redeemTvLogin(TvLoginRedeemRequest(ticket, deviceInfo.deviceName, deviceInfo.appName))
        }.fold<Outcome<LoginResponse>, LoginResponse>(
            { Outcome.Ok(it) },
            {
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
        if (out is Outcome.Err) return Outcome.Err(out.error)
        val resp = (out as Outcome.Ok).value
        val token = resp.token ?: return Outcome.Err(AppError.Unknown("토큰 없음"))
        return finishLogin(baseUrl, token, resp.username ?: "")
    }

    /**
     * Persist the new account and **upsert** it by the id derived from the server and the
     * profile's username, leaving the other saved accounts in place. Re-login of an existing
     * (server, user) updates it in place.
     */
    private suspend fun finishLogin(baseUrl: String, token: String, username: String): Outcome<LoginOutcome> {
        // The token becomes active before the profile request; if that request fails, the token
        // stays active but nothing is saved.
        session.setActiveToken(token)
        return runCatching { requireApi().me() }.fold<Outcome<LoginOutcome>, UserProfile>(
            { profile ->
                val id = SavedServerStore.deriveId(baseUrl, profile.username)
                // Example of the two URL fields: a base URL with a scheme and a trailing slash
                // gives a name that lacks the scheme but keeps the slash, and a baseUrl that keeps
                // the scheme but loses every trailing slash.
                val conn = ServerConnection(
                    id = id,
                    name = baseUrl.removePrefix("https://").removePrefix("http://"),
                    baseUrl = baseUrl.trimEnd('/'),
                    userId = profile.userId,
                    username = profile.username,
                    isAdmin = profile.isAdmin,
                    pinEnabled = profile.pinEnabled,
                    lastConnectedAt = System.currentTimeMillis(),
                )
                // The account is saved, made active and given its token before the session is
                // marked authenticated, so the store already matches when the session changes
                // state.
                savedServers.upsert(conn)
                savedServers.setActiveServer(id)
                tokenStore.saveToken(id, token)
                session.setAuthenticated(conn, token, profile)
                Outcome.Ok(LoginOutcome.Success(profile))
            },
            {
                if (it is CancellationException) throw it
                Outcome.Err(it.toAppError())
            },
        )
    }

    /**
     * Uses whatever client and active token are already set, so it needs a prior login, restore or
     * switch.
     */
    override suspend fun me(): Outcome<UserProfile> =
        runCatching { requireApi().me() }
            .fold<Outcome<UserProfile>, UserProfile>(
                { Outcome.Ok(it) },
                {
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )

    /**
     * Server-side session deletion is best effort: its result, including a failure, is ignored and
     * local cleanup still runs.
     */
    override suspend fun logout(): Outcome<Unit> {
        val server = session.currentServer()
        runCatching { requireSessionApi().deleteCurrent() }
        // With no current server, nothing is removed locally, but a next account is still chosen.
        if (server != null) {
            tokenStore.clearToken(server.id)
            savedServers.remove(server.id)
        }
        activateAfterRemoval()
        return Outcome.Ok(Unit)
    }

    /**
     * Restores only the account marked active; each missing piece of stored data ends as its own
     * error before any request is made.
     */
    override suspend fun restoreSession(): Outcome<UserProfile> {
        val activeId = savedServers.activeServerId()
            ?: return Outcome.Err(AppError.Unknown("활성 서버 없음"))
        val server = savedServers.get(activeId)
            ?: return Outcome.Err(AppError.Unknown("서버 정보 없음"))
        val token = tokenStore.getToken(activeId)
            ?: return Outcome.Err(AppError.TokenExpired)
        // The client is pointed at the saved server before the token is set, because requireApi
        // reads whichever client is current.
        configurator.configureFor(server.baseUrl)
        session.setActiveToken(token)
        return runCatching { requireApi().me() }.fold<Outcome<UserProfile>, UserProfile>(
            { profile ->
                val refreshed = server.copy(
                    userId = profile.userId,
                    username = profile.username,
                    isAdmin = profile.isAdmin,
                    pinEnabled = profile.pinEnabled,
                    lastConnectedAt = System.currentTimeMillis(),
                )
                // The stored profile fields and the last-connected time are refreshed on each
                // successful restore; the active id is not touched because it was already active.
                savedServers.upsert(refreshed)
                session.setAuthenticated(refreshed, token, profile)
                Outcome.Ok(profile)
            },
            { e ->
                if (e is CancellationException) throw e
                val err = e.toAppError()
                // Only these two errors clear the saved token and ask for a fresh login; other
                // failures keep the token so a later restore can still try it.
                if (err is AppError.TokenExpired || err is AppError.PermissionDenied) {
                    tokenStore.clearToken(activeId)
                    session.setNeedsLogin(server)
                }
                Outcome.Err(err)
            },
        )
    }

    /**
     * Moves the session to another saved account, checking its PIN when required, and puts back
     * the old client and token when a step fails.
     */
    override suspend fun switchAccount(serverId: Long, pin: String?): Outcome<UserProfile> {
        val server = savedServers.get(serverId) ?: return Outcome.Err(AppError.NotFoundOrMissing)
        val token = tokenStore.getToken(serverId)
            ?: return Outcome.Err(AppError.TokenExpired)
        // A failed switch points the client back at the server and token the session still shows.
        val previousServer = session.currentServer()
        // The provider is a function, so the second call reads the token active before the switch.
        val previousToken = session.tokenProvider()()
        val restorePrevious = {
            previousServer?.let { configurator.configureFor(it.baseUrl) }
            session.setActiveToken(previousToken)
        }
        // The target server and token are set before the PIN check so that verifyPin and me() go
        // to the account being switched to.
        configurator.configureFor(server.baseUrl)
        session.setActiveToken(token)

        // PIN gate: a PIN-protected account needs a verified PIN before it is activated, unless
        // no PIN was given and the account is set to log in automatically.
        if (server.pinEnabled) {
            // Example: with no PIN or a blank one, an account set to log in automatically is let
            // through; with a blank PIN and no auto login, the PIN is required; with a PIN given,
            // it is checked by the server.
            val mayBypassPinForLogin = pin.isNullOrBlank() && savedServers.isAutoLogin(serverId)
            if (pin.isNullOrBlank() && !mayBypassPinForLogin) {
                // This return leaves the client and token pointed at the target account, since the
                // session now waits for that account's PIN.
                session.setNeedsPin(server, token)
                return Outcome.Err(AppError.Unknown("PIN_REQUIRED"))
            }
            if (!mayBypassPinForLogin && pin != null) {
                when (val check = runCatching { requireApi().verifyPin(AccountPinRequest(pin)) }
                    .fold<Outcome<Unit>, Any?>(
                        { Outcome.Ok(Unit) },
                        {
                            if (it is CancellationException) throw it
                            Outcome.Err(it.toAppError())
                        },
                    )) {
                    is Outcome.Err -> {
                        // A wrong or failed PIN check puts the previous server and token back
                        // before the error is returned.
                        restorePrevious()
                        return Outcome.Err(check.error)
                    }
                    is Outcome.Ok -> Unit
                }
            }
        }

        return runCatching { requireApi().me() }.fold<Outcome<UserProfile>, UserProfile>(
            { profile ->
                val refreshed = server.copy(
                    userId = profile.userId,
                    username = profile.username,
                    isAdmin = profile.isAdmin,
                    pinEnabled = profile.pinEnabled,
                    lastConnectedAt = System.currentTimeMillis(),
                )
                // The refreshed account is saved first, then made active, then set on the session.
                savedServers.upsert(refreshed)
                // Make the switched-to account the active one.
                savedServers.setActiveServer(serverId)
                session.setAuthenticated(refreshed, token, profile)
                Outcome.Ok(profile)
            },
            {
                if (it is CancellationException) throw it
                // A failed profile fetch also puts back the previous client and token.
                restorePrevious()
                Outcome.Err(it.toAppError())
            },
        )
    }

    /**
     * Checks the PIN against whichever account the current client and token belong to.
     */
    override suspend fun verifyPin(pin: String): Outcome<Unit> =
        runCatching { requireApi().verifyPin(AccountPinRequest(pin)) }
            .fold<Outcome<Unit>, Any?>(
                { Outcome.Ok(Unit) },
                {
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )

    override suspend fun setPin(pin: String, confirmation: String): Outcome<Unit> {
        val result = runCatching { requireApi().setPin(AccountPinSetRequest(pin, confirmation)) }
            .fold<Outcome<Unit>, Any?>(
                { Outcome.Ok(Unit) },
                {
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )
        // The local pin flag changes only after the server accepts the change.
        if (result is Outcome.Ok) updateCurrentPinState(true)
        return result
    }

    override suspend fun clearPin(pin: String): Outcome<Unit> {
        val result = runCatching { requireApi().clearPin(AccountPinRequest(pin)) }
            .fold<Outcome<Unit>, Any?>(
                { Outcome.Ok(Unit) },
                {
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )
        if (result is Outcome.Ok) updateCurrentPinState(false)
        return result
    }

    override suspend fun deleteCurrentAccount(pin: String?): Outcome<Unit> {
        // Without a current server there is no account to delete, so this is reported as an
        // expired token.
        val server = session.currentServer() ?: return Outcome.Err(AppError.TokenExpired)
        when (val result = runCatching { requireApi().deleteAccount(AccountPinRequest(pin)) }
            .fold<Outcome<Unit>, Any?>(
                { Outcome.Ok(Unit) },
                {
                    if (it is CancellationException) throw it
                    Outcome.Err(it.toAppError())
                },
            )) {
            is Outcome.Err -> return Outcome.Err(result.error)
            is Outcome.Ok -> Unit
        }
        // Local token and account data are removed only after the server confirms the deletion.
        tokenStore.clearToken(server.id)
        savedServers.remove(server.id)
        activateAfterRemoval()
        return Outcome.Ok(Unit)
    }

    /**
     * Writes the flag to the saved store only; with no current server it does nothing.
     */
    private fun updateCurrentPinState(enabled: Boolean) {
        val server = session.currentServer() ?: return
        savedServers.upsert(server.copy(pinEnabled = enabled))
    }

    /** After an account removal, select the next valid saved server (or none). */
    private suspend fun activateAfterRemoval() {
        // Pick the first remaining account that still has a token, or none.
        val next = savedServers.list().firstOrNull { tokenStore.getToken(it.id) != null }
        // When no remaining account has a token, the active id is cleared and the session is set
        // to have no server.
        if (next == null) {
            savedServers.setActiveServer(null)
            session.setNoServer()
        } else {
            // The chosen account becomes active before its session state is set, so the
            // restoreSession below reads this id.
            savedServers.setActiveServer(next.id)
            val token = tokenStore.getToken(next.id)
            if (token == null) {
                session.setNeedsLogin(next)
            } else {
                configurator.configureFor(next.baseUrl)
                // A PIN-protected account without auto login waits for its PIN; any other account
                // is restored at once.
                if (next.pinEnabled && !savedServers.isAutoLogin(next.id)) {
                    session.setNeedsPin(next, token)
                } else {
                    // The result of the restore is not used here; on an expired or denied token,
                    // restoreSession itself moves the session to the login state.
                    restoreSession()
                }
            }
        }
    }

    /**
     * error throws an IllegalStateException; inside the runCatching blocks that use this, it
     * becomes an Err through toAppError.
     */
    private fun requireApi(): AuthApi =
        configurator.current()?.authApi ?: error("ApiBundle not configured")

    /**
     * Used only by logout, where its exception, like any failure of the delete call, is swallowed
     * by runCatching.
     */
    private fun requireSessionApi(): SessionApi =
        configurator.current()?.sessionApi ?: error("ApiBundle not configured")
}
