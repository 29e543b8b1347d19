/*
 * Serializable holder of a single ok flag.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

/**
 * A payload without ok decodes as true.
 */
@Serializable
data class LogoutResponse(
    val ok: Boolean = true
)
