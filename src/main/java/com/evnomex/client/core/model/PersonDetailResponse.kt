/*
 * Serializable shape of the person detail response, with one nested class per part, so missing
 * JSON keys become nulls or an empty list.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * GET people/tmdb/{id}: the local person record, the TMDB profile, and the local titles the
 * person appears in. Every part may be absent.
 */
@Serializable
data class PersonDetailResponse(
    val person: Person? = null,
    val tmdb: TmdbPersonDetail? = null,
    @SerialName("local_credits") val localCredits: List<LocalCredit> = emptyList(),
) {
    /**
     * Keeps only the display name from the local person record.
     */
    @Serializable
    data class Person(
        val name: String? = null,
    )

    /**
     * The subset of TMDB person fields that this response maps; each one is nullable.
     */
    @Serializable
    data class TmdbPersonDetail(
        val name: String? = null,
        @SerialName("known_for_department") val knownForDepartment: String? = null,
        val biography: String? = null,
    )
}
