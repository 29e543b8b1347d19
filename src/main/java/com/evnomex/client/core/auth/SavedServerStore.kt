package com.evnomex.client.core.auth

import android.content.Context
import android.content.SharedPreferences
import com.evnomex.client.core.model.ServerConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Plain (non-secret) persistence of saved servers + the active server +
 * per-server auto-login. SharedPreferences stores one JSON array, while live
 * reads come from a StateFlow so collectors update instantly.
 * Secrets (tokens) NEVER go here — see TokenStore.
 */
class SavedServerStore(context: Context) {

    private val prefs = context.getSharedPreferences("maru_servers", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val _servers = MutableStateFlow(readList())
    val servers: StateFlow<List<ServerConnection>> = _servers.asStateFlow()

    private fun readList(): List<ServerConnection> {
        val raw = prefs.getString(KEY_SERVERS, null) ?: return emptyList()
        return runCatching { json.decodeFromString<List<ServerConnection>>(raw) }
            .getOrDefault(emptyList())
    }

    fun list(): List<ServerConnection> = _servers.value

    fun get(serverId: Long): ServerConnection? = list().firstOrNull { it.id == serverId }

    fun upsert(server: ServerConnection): ServerConnection {
        val current = list().toMutableList()
        val index = current.indexOfFirst { it.id == server.id }
        if (index >= 0) current[index] = server else current.add(server)
        persist(current)
        return server
    }

    fun remove(serverId: Long) {
        persist(list().filter { it.id != serverId })
        prefs.edit().remove(autoKey(serverId)).apply()
    }

    /** Id of the active server, or null when none is set. */
    fun activeServerId(): Long? =
        prefs.getLong(KEY_ACTIVE, -1L).takeIf { it != -1L }

    fun setActiveServer(serverId: Long?) {
        prefs.edit().apply {
            if (serverId == null) remove(KEY_ACTIVE) else putLong(KEY_ACTIVE, serverId)
        }.apply()
    }

    fun isAutoLogin(serverId: Long): Boolean = prefs.getBoolean(autoKey(serverId), true)

    fun setAutoLogin(serverId: Long, enabled: Boolean) {
        prefs.edit().putBoolean(autoKey(serverId), enabled).apply()
    }

    private fun persist(servers: List<ServerConnection>) {
        prefs.edit().putString(KEY_SERVERS, json.encodeToString(servers)).apply()
        _servers.value = servers
    }

    private fun autoKey(serverId: Long) = "auto_login_$serverId"

    companion object {
        private const val KEY_SERVERS = "servers_json"
        private const val KEY_ACTIVE = "active_server_id"

        /** Stable per (url, username) — same pair always maps to the same record. */
        fun deriveId(baseUrl: String, username: String): Long =
            (("${baseUrl.trimEnd('/')}|$username").hashCode().toLong()) and 0x7FFFFFFFFFFFFFFF
    }
}
