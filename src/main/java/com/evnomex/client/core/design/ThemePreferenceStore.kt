/*
 * Stores the theme choice as a string in a preferences DataStore. It exposes the stored setting
 * and its resolved mode as flows that re-emit after each set.
 */
package com.evnomex.client.core.design

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.themeDataStore by preferencesDataStore(name = "settings")

class ThemePreferenceStore(
    private val context: Context,
) {
    private val key = stringPreferencesKey("theme_mode")

    // A missing key or an unrecognised string reads as BLACK.
    val setting: Flow<ThemeSetting> =
        context.themeDataStore.data.map { prefs ->
            when (prefs[key]) {
                "light" -> ThemeSetting.WHITE
                "auto" -> ThemeSetting.AUTO
                else -> ThemeSetting.BLACK
            }
        }

    // AUTO is resolved against the clock only when the store emits, so the mode does not change on
    // its own as the hours pass.
    val themeMode: Flow<ThemeMode> = setting.map { it.resolve() }

    suspend fun set(value: ThemeSetting) {
        context.themeDataStore.edit { prefs ->
            prefs[key] =
                when (value) {
                    // No reader case matches "dark", so it reads back as BLACK through the else
                    // branch.
                    ThemeSetting.BLACK -> "dark"
                    ThemeSetting.WHITE -> "light"
                    ThemeSetting.AUTO -> "auto"
                }
        }
    }
}
