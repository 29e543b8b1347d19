package com.evnomex.client.core.playback

/**
 * What it takes to start watching anything.
 *
 * @property startMs start position in milliseconds; 0 by default.
 * @property federatedId federated id of the target, when there is one.
 * @property libraryViewId local view. `null` is supported.
 * @property viewItemId the `libraryItemId` the view knows, when there is one.
 * @property startPaused start paused.
 */
data class VideoSessionRequest(
    val partId: Long,
    val title: String,
    val itemId: Long,
    val startMs: Long = 0L,
    val federatedId: String? = null,
    val libraryViewId: Long? = null,
    val viewItemId: Long? = null,
    /** The part was chosen by hand. */
    val manualPartSelection: Boolean = false,
    /** Chosen audio language. */
    val selectedAudioLang: String? = null,
    val startPaused: Boolean = false,
    /** Orientation to restore. */
    val restoreOrientation: Int = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
    /** Show and season. */
    val showId: Long? = null,
    val seasonId: Long? = null,
) {
    /**
     * Session key, made of the fields that identify the playback.
     */
    val key: String
        get() = "${federatedId ?: "local"}/${libraryViewId ?: 0L}/${viewItemId ?: 0L}/" +
            "$partId/$itemId/$manualPartSelection/${selectedAudioLang.orEmpty()}"
}
