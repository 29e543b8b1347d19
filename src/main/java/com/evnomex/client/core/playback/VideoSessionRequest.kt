package com.evnomex.client.core.playback

/**
 * O que é preciso para começar a ver qualquer coisa.
 *
 * @property startMs posição de arranque em milissegundos; 0 por omissão.
 * @property federatedId id federado do destino, quando o há.
 * @property libraryViewId vista local. `null` é suportado.
 * @property viewItemId `libraryItemId` que a vista conhece, quando o há.
 * @property startPaused arrancar em pausa.
 */
data class VideoSessionRequest(
    val partId: Long,
    val title: String,
    val itemId: Long,
    val startMs: Long = 0L,
    val federatedId: String? = null,
    val libraryViewId: Long? = null,
    val viewItemId: Long? = null,
    /** A parte foi escolhida manualmente. */
    val manualPartSelection: Boolean = false,
    /** Idioma de áudio escolhido. */
    val selectedAudioLang: String? = null,
    val startPaused: Boolean = false,
    /** Orientação a repor. */
    val restoreOrientation: Int = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
    /** Série e temporada. */
    val showId: Long? = null,
    val seasonId: Long? = null,
) {
    /**
     * Chave da sessão, composta pelos campos que identificam a reprodução.
     */
    val key: String
        get() = "${federatedId ?: "local"}/${libraryViewId ?: 0L}/${viewItemId ?: 0L}/" +
            "$partId/$itemId/$manualPartSelection/${selectedAudioLang.orEmpty()}"
}
