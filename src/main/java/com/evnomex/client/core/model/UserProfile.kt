/*
 * Holds a user's account data decoded from snake_case JSON through kotlinx.serialization:
 * identity, admin, TOTP and PIN flags, and audio and subtitle track preferences.
 */
package com.evnomex.client.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field except userId and username has a default, so JSON that lacks those keys still
 * decodes. The subtitle mode strings fall back to "manual", "prefer_non_sdh" and
 * "prefer_non_forced". policy stays a raw JsonObject, so its contents are not checked here.
 */
@Serializable
data class UserProfile(
    @SerialName("user_id") val userId: String,
    @SerialName("username") val username: String,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("email") val email: String? = null,
    @SerialName("avatar_updated_at") val avatarUpdatedAt: String? = null,
    @SerialName("totp_enabled") val totpEnabled: Boolean = false,
    @SerialName("pin_enabled") val pinEnabled: Boolean = false,
    @SerialName("pref_audio_lang") val prefAudioLang: String? = null,
    @SerialName("pref_subtitle_lang") val prefSubtitleLang: String? = null,
    @SerialName("pref_subtitle_mode") val prefSubtitleMode: String = "manual",
    @SerialName("pref_sdh_mode") val prefSdhMode: String = "prefer_non_sdh",
    @SerialName("pref_forced_sub_mode") val prefForcedSubMode: String = "prefer_non_forced",
    val policy: JsonObject? = null,
)
