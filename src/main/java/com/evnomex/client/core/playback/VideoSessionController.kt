package com.evnomex.client.core.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Guarda a sessão de vídeo atual (ou `null` se nenhuma) e em que apresentação
 * está.
 */
class VideoSessionController() {
    private val _session = MutableStateFlow<VideoSessionRequest?>(null)
    val session: StateFlow<VideoSessionRequest?> = _session.asStateFlow()

    private val _presentation = MutableStateFlow(VideoPresentation.FULL)
    val presentation: StateFlow<VideoPresentation> = _presentation.asStateFlow()

    /** Pede para abrir um item: arranca em FULL. */
    fun start(request: VideoSessionRequest) {
        // Presentation is set before the session so that anything reacting to the new session
        // already reads FULL.
        _presentation.value = VideoPresentation.FULL
        _session.value = request
    }

    /**
     * Troca o vídeo a tocar sem mexer na apresentação.
     */
    fun replace(request: VideoSessionRequest) {
        // Without a session this is ignored, so only start can open playback.
        if (_session.value == null) return  // não há leitura para trocar
        _session.value = request
    }

    /** Recolhe para MINI, se houver sessão. */
    fun minimize() {
        // Together with close, this keeps presentation FULL whenever there is no session.
        if (_session.value != null) _presentation.value = VideoPresentation.MINI
    }

    /** Expande para o ecrã inteiro. */
    fun expand() {
        _presentation.value = VideoPresentation.FULL
    }

    /**
     * Sobe um degrau (MINI→MEDIUM→FULL).
     */
    fun cycleUp() {
        _presentation.value = when (_presentation.value) {
            VideoPresentation.MINI -> VideoPresentation.MEDIUM
            VideoPresentation.MEDIUM -> VideoPresentation.FULL
            // FULL is the top step; cycling never wraps back to MINI.
            VideoPresentation.FULL -> VideoPresentation.FULL
        }
    }

    /** Fecha a sessão e repõe a apresentação em FULL. */
    fun close() {
        _session.value = null
        _presentation.value = VideoPresentation.FULL
    }
}
