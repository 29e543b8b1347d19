/*
 * Holds the server's code-to-name map, which is empty when the field is absent.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LanguageDisplayResponse(
    val languages: Map<String, String> = emptyMap(),
)
