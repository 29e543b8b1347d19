package com.evnomex.client.feature.tv

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

internal class TvYoutubeWebViewDisposable(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        // The guard skips pages without evnomexPause; destroy must come last.
        webView.evaluateJavascript("window.evnomexPause && window.evnomexPause();", null)
        webView.stopLoading()
        webView.destroy()
    }
}
