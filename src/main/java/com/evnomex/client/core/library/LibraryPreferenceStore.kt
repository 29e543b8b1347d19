/*
 * Keeps per-library pin order, pinned and hidden flags as a JSON list in SharedPreferences,
 * mirrored in a StateFlow, plus a separate JSON map of browse sort choices per library. Each
 * public mutator builds a pinned id order from pinnedOrdered() and passes it to commit, which
 * rebuilds the whole list and hands it to persist. Persist queues the write and then replaces the
 * flow value. Browse sorts are read from storage on every call and are not held in memory.
 */
package com.evnomex.client.core.library

import android.content.Context
import com.evnomex.client.core.model.LibraryUiPreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * User order + hidden metadata for libraries, persisted on the device in
 * SharedPreferences, along with the per-library browse sort selection.
 */
class LibraryPreferenceStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("maru_library_prefs", Context.MODE_PRIVATE)
    /**
     * Stored JSON with fields the current classes lack still decodes instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Seeded synchronously at construction, so the flow holds stored data before any collector
     * subscribes.
     */
    private val _preferences = MutableStateFlow(load())
    val preferences: StateFlow<List<LibraryUiPreference>> = _preferences.asStateFlow()

    private fun load(): List<LibraryUiPreference> {
        // A missing key or undecodable JSON both yield an empty list, which lets
        // initializePinnedOrder seed the order later.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(LibraryUiPreference.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    fun current(): List<LibraryUiPreference> = _preferences.value

    /** Pinned, visible libraries in user order. */
    fun pinnedOrdered(): List<LibraryUiPreference> =
        _preferences.value
            .filter { it.pinned && !it.hidden }
            .sortedBy { it.sortOrder }

    fun preference(federatedId: String): LibraryUiPreference? =
        _preferences.value.firstOrNull { it.federatedId == federatedId }

    fun browseSort(federatedId: String): LibrarySortSelection {
        // An unknown stored order gives the default selection; an unknown direction keeps the
        // order but uses its default direction.
        val stored = loadBrowseSorts()[federatedId] ?: return LibrarySortSelection()
        val order = LibrarySortOrder.entries.firstOrNull { it.apiValue == stored.order } ?: return LibrarySortSelection()
        val direction = SortDirection.entries.firstOrNull { it.apiValue == stored.direction } ?: order.defaultDir
        return LibrarySortSelection(order, direction)
    }

    fun setBrowseSort(federatedId: String, selection: LibrarySortSelection) {
        // Read-modify-write of the whole map, so entries for other libraries are kept.
        val current = loadBrowseSorts().toMutableMap()
        current[federatedId] = StoredBrowseSort(selection.order.apiValue, selection.direction.apiValue)
        prefs.edit().putString(BROWSE_SORT_KEY, json.encodeToString(
            MapSerializer(String.serializer(), StoredBrowseSort.serializer()),
            current,
        )).apply()
    }

    private fun loadBrowseSorts(): Map<String, StoredBrowseSort> {
        val raw = prefs.getString(BROWSE_SORT_KEY, null) ?: return emptyMap()
        return runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), StoredBrowseSort.serializer()),
                raw,
            )
        }.getOrNull().orEmpty()
    }

    @Serializable
    private data class StoredBrowseSort(val order: String, val direction: String)

    /**
     * Removing then re-adding moves the id to the end: pinned [a,b,c] with setPinned(b, true)
     * becomes [a,c,b]. Passing null for hidden keeps the stored flag. Because pinnedOrdered()
     * skips hidden entries, any commit stores hidden libraries as unpinned.
     */
    fun setPinned(federatedId: String, pinned: Boolean) {
        val existing = pinnedOrdered().map { it.federatedId }.toMutableList()
        existing.remove(federatedId)
        if (pinned) existing.add(federatedId)
        commit(existing, hiddenOverride = federatedId to null)
    }

    fun setPinnedAt(federatedId: String, index: Int) {
        val ordered = pinnedOrdered().map { it.federatedId }.toMutableList()
        ordered.remove(federatedId)
        // The range is measured after removal: with two others, index 5 becomes 2 (append) and -1
        // becomes 0.
        val safeIndex = index.coerceIn(0, ordered.size)
        ordered.add(safeIndex, federatedId)
        commit(ordered, hiddenOverride = federatedId to null)
    }

    fun initializePinnedOrder(federatedIds: List<String>) {
        // Any stored entry, pinned or not, blocks seeding; duplicates are dropped so sortOrder
        // indices stay unique.
        if (_preferences.value.isNotEmpty()) return
        commit(federatedIds.distinct(), hiddenOverride = null)
    }

    fun setHidden(federatedId: String, hidden: Boolean) {
        val pinnedOrder = pinnedOrdered().map { it.federatedId }
        // ensureKnown adds an entry for a library that was never pinned, so its hidden flag is
        // recorded.
        commit(pinnedOrder, hiddenOverride = federatedId to hidden, ensureKnown = federatedId)
    }

    fun move(federatedId: String, up: Boolean) {
        val ordered = pinnedOrdered().map { it.federatedId }.toMutableList()
        val index = ordered.indexOf(federatedId)
        // Ids that are not pinned or are hidden are ignored, as is moving the first up or the last
        // down.
        if (index < 0) return
        val target = if (up) index - 1 else index + 1
        if (target !in ordered.indices) return
        val swapped = ordered[target]
        ordered[target] = ordered[index]
        ordered[index] = swapped
        commit(ordered, hiddenOverride = null)
    }

    /**
     * Recompute pinning/ordering/hidden metadata from the given pinned order and
     * persist it. Every library already known but missing from the pinned order is
     * kept as an unpinned entry, so its hidden flag is remembered.
     */
    private fun commit(
        pinnedOrder: List<String>,
        hiddenOverride: Pair<String, Boolean?>?,
        ensureKnown: String? = null,
    ) {
        val byId = _preferences.value.associateBy { it.federatedId }.toMutableMap()
        val allKnown = byId.keys.toMutableSet()
        // With no override, both parts are null and no id matches the override.
        val (overrideId, overrideHidden) = hiddenOverride ?: (null to null)
        val pinnedSet = pinnedOrder.toSet()

        // A null override value keeps the stored flag; ids with no entry default to visible.
        fun hiddenOf(id: String): Boolean =
            if (id == overrideId && overrideHidden != null) overrideHidden else byId[id]?.hidden ?: false

        val result = mutableListOf<LibraryUiPreference>()
        pinnedOrder.forEachIndexed { index, id ->
            result += LibraryUiPreference(
                federatedId = id,
                pinned = true,
                sortOrder = index,
                hidden = hiddenOf(id),
            )
        }
        // Known ids not in the new order become unpinned with sortOrder -1; their order follows
        // set iteration.
        val unpinned = allKnown - pinnedSet
        unpinned.forEach { id ->
            result += LibraryUiPreference(
                federatedId = id,
                pinned = false,
                sortOrder = -1,
                hidden = hiddenOf(id),
            )
        }
        // Added only when absent from both sets, so no id appears twice in the result.
        if (ensureKnown != null && ensureKnown !in pinnedSet && ensureKnown !in allKnown) {
            result += LibraryUiPreference(federatedId = ensureKnown, pinned = false, sortOrder = -1, hidden = hiddenOf(ensureKnown))
        }
        persist(result)
    }

    private fun persist(list: List<LibraryUiPreference>) {
        // apply() queues the disk write asynchronously; the flow is updated right after, so
        // observers see the change before it reaches storage.
        prefs.edit().putString(
            KEY,
            json.encodeToString(ListSerializer(LibraryUiPreference.serializer()), list),
        ).apply()
        _preferences.value = list
    }

    private companion object {
        const val KEY = "library_ui_prefs_v1"
        const val BROWSE_SORT_KEY = "library_browse_sort_v1"
    }
}
