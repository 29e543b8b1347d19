package com.evnomex.client.core.model

/**
 * A library addressed by its federated id, together with the server it was read from.
 */
data class FederatedLibrary(
    val federatedId: String,
    val libraryId: Long,
    val name: String,
    val type: String,
    val seasonDisplayMode: String = "hide_single",
    val musicHome: String? = null,
    val remote: Boolean = false,
    val sourceServerId: String,
    val sourceServerName: String = "",
    /** Base URL of the server this library was read from. */
    val sourceBaseUrl: String? = null,
) {
    /** The library id used for views; same as [libraryId]. */
    val libraryViewId: Long get() = libraryId
}
