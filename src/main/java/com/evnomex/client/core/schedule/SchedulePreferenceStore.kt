/*
 * Persists one optional selected group string in app-private shared preferences, read back through
 * selectedGroup.
 */
package com.evnomex.client.core.schedule

import android.content.Context

class SchedulePreferenceStore(context: Context) {
    private val prefs = context.getSharedPreferences("schedule_prefs", Context.MODE_PRIVATE)

    fun selectedGroup(): String? = prefs.getString(KEY_GROUP, null)

    /**
     * Passing null removes the key, so selectedGroup then returns null; apply updates memory at
     * once and writes to disk asynchronously.
     */
    fun setSelectedGroup(group: String?) {
        prefs.edit().putString(KEY_GROUP, group).apply()
    }

    private companion object {
        const val KEY_GROUP = "selected_channel_group"
    }
}
