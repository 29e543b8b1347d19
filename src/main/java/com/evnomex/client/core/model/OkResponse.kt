/*
 * Serializable reply holding one ok flag, which is true when the field is absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true)
