/*
 * Keeps one bearer token per server id in one encrypted preferences file; every method maps the id
 * through key, so save, read and clear for an id hit the same entry.
 */
package com.evnomex.client.core.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted-at-rest storage for per-server bearer tokens, backed by
 * EncryptedSharedPreferences (AES256-GCM values, AES256-SIV keys).
 */
class TokenStore(context: Context) {

    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "maru_secure_tokens",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun saveToken(serverId: Long, token: String) {
        // apply writes to disk asynchronously, but getToken sees the new value at once from
        // memory.
        prefs.edit().putString(key(serverId), token).apply()
    }

    fun getToken(serverId: Long): String? = prefs.getString(key(serverId), null)

    fun clearToken(serverId: Long) {
        prefs.edit().remove(key(serverId)).apply()
    }

    fun clearAll() {
        // Drops the tokens of all servers at once, unlike clearToken.
        prefs.edit().clear().apply()
    }

    private fun key(serverId: Long) = "token_$serverId"
}
