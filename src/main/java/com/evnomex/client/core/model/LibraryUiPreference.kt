/*
 * Serializable per-item library display settings; missing hidden decodes as false.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryUiPreference(val federatedId: String, val pinned: Boolean, val sortOrder: Int, val hidden: Boolean = false)
