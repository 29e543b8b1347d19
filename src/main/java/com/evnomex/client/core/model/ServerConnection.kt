/*
 * Server connection data: identity, base URL and optional user fields.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent in decoded input.
 */
@Serializable
data class ServerConnection(
    val id: Long,
    val name: String,
    val baseUrl: String,
    val userId: String = "",
    val username: String = "",
    val isAdmin: Boolean = false,
    val pinEnabled: Boolean = false,
    val lastConnectedAt: Long = 0,
)
