package com.evnomex.client.core.model

/**
 * Private to this file; data-class equality compares all three fields, including the Korean flag.
 */
private data class LanguagePresentation(
    val original: String,
    val display: String,
    val localizedToKorean: Boolean,
)
