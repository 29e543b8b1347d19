/*
 * Routes player reads through cloud credentials when a session exists for the requested URI, and
 * otherwise passes the request through unchanged. Media requests are rewritten to the session
 * snapshot's resolved URL and headers. A Google Drive authentication rejection gets one retry with
 * credentials the session supplies. Subtitle URIs use their own path, which retries once on 401
 * and reports a failed retry through a callback. Reads, close and URI lookups always go to the
 * wrapped source.
 */
package com.evnomex.client.core.player.native_

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import com.evnomex.client.core.playback.CloudDirectSession
import com.evnomex.client.core.playback.subtitleTicket
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Inserts cloud credentials at the player's request boundary. A Google Drive authentication
 * failure (401, or 403 with a Google auth error) makes one credential-only retry.
 */
class CloudCredentialDataSource(
    private val source: DataSource,
    private val sessionFor: (String) -> CloudDirectSession?,
) : DataSource {
    /**
     * Called only when the subtitle retry fails with an IOException, just before that failure is
     * rethrown wrapped.
     */
    var onSubtitleError: (() -> Unit)? = null

    @Suppress("TooGenericExceptionCaught")
    override fun open(dataSpec: DataSpec): Long {
        // No session means the original spec is opened with no credentials and no retry.
        val session = sessionFor(dataSpec.uri.toString()) ?: return source.open(dataSpec)
        if (session.handlesSubtitle(dataSpec.uri.toString())) return openSubtitle(dataSpec, session)
        // Blocks the loading thread until the session has a current snapshot, because the
        // rewritten request needs its URL and headers.
        val first = runBlocking { session.ensureFresh("resume") }
        try {
            return source.open(dataSpec.withCredentials(first))
        } catch (failure: HttpDataSource.InvalidResponseCodeException) {
            // A 401 always counts as an authentication failure; a 403 counts only when its body
            // parses to a recognised Google auth error.
            val authError = if (failure.responseCode == 403) googleAuthError(failure.responseBody) else null
            // Other providers and other status codes are rethrown at once, so only Drive gets the
            // retry.
            if (first.bundle.provider != "gdrive" || (failure.responseCode != 401 && authError == null)) throw failure
            // The failed open is closed before the source is reused; a failure while closing is
            // ignored.
            runCatching { source.close() }
            val retry = runBlocking {
                session.authenticationFailed(first, failure.responseCode, authError)
            }
            try {
                return source.open(dataSpec.withCredentials(retry))
            } catch (retryFailure: HttpDataSource.InvalidResponseCodeException) {
                // After the single retry, an auth-shaped failure is reported to the session, and
                // every failure is rethrown.
                if (retryFailure.responseCode == 401 ||
                    (retryFailure.responseCode == 403 && googleAuthError(retryFailure.responseBody) != null)
                ) {
                    session.authenticationRetryFailed(retry)
                }
                throw retryFailure
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun openSubtitle(dataSpec: DataSpec, session: CloudDirectSession): Long {
        // A failed refresh is ignored here; the subtitle open goes ahead with whatever URL the
        // session gives.
        runCatching { runBlocking { session.ensureFresh("resume") } }
        val spec = dataSpec.buildUpon().setUri(Uri.parse(session.subtitleUrl(dataSpec.uri.toString()))).build()
        return try {
            source.open(spec)
        } catch (failure: HttpDataSource.InvalidResponseCodeException) {
            if (failure.responseCode != 401) throw failure
            runCatching { source.close() }
            try {
                // The ticket comes from the URL that failed, and the URL is then rebuilt so it
                // reflects the updated session. An HTTP error on the reopen is also an
                // IOException, so it too ends in the callback.
                runBlocking { session.subtitleAuthenticationFailed(subtitleTicket(spec.uri.toString())) }
                source.open(dataSpec.buildUpon().setUri(Uri.parse(session.subtitleUrl(dataSpec.uri.toString()))).build())
            } catch (error: IOException) {
                onSubtitleError?.invoke()
                throw SubtitleTicketException(error)
            }
        }
    }

    /**
     * Swaps in the snapshot's headers in place of any already on the spec; a null resolved URL
     * throws NullPointerException.
     */
    private fun DataSpec.withCredentials(value: CloudDirectSession.Snapshot): DataSpec =
        buildUpon()
            .setUri(Uri.parse(value.bundle.resolvedUrl!!))
            .setHttpRequestHeaders(value.bundle.headers)
            .build()

    override fun addTransferListener(transferListener: TransferListener) = source.addTransferListener(transferListener)
    override fun close() = source.close()
    override fun getUri(): Uri? = source.uri
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = source.read(buffer, offset, length)

    class Factory(
        private val upstream: DataSource.Factory,
        private val sessionFor: (String) -> CloudDirectSession?,
        private val onSubtitleError: (() -> Unit)? = null,
    ) : DataSource.Factory {
        // Each source gets a new upstream instance but shares the same session lookup and
        // callback.
        override fun createDataSource(): DataSource =
            CloudCredentialDataSource(upstream.createDataSource(), sessionFor).also {
                it.onSubtitleError = onSubtitleError
            }
    }
}

/** Returns the first Google API error status or reason that marks an authentication problem, or null. */
fun googleAuthError(body: ByteArray): String? = runCatching {
    // Malformed JSON or a non-object body is caught by runCatching and yields null, as does a
    // missing error object.
    val error = Json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject["error"]?.jsonObject ?: return null
    // The status is checked before the reasons, which keep their array order, so the first match
    // found in AUTH_ERRORS is the one returned.
    buildList {
        error["status"]?.jsonPrimitive?.contentOrNull?.let(::add)
        error["errors"]?.jsonArray?.forEach { item ->
            item.jsonObject["reason"]?.jsonPrimitive?.contentOrNull?.let(::add)
        }
    }.firstOrNull { it in CloudDirectSession.AUTH_ERRORS }
}.getOrNull()
