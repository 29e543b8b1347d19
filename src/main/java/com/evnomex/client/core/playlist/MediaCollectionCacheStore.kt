/*
 * Stores JSON caches under the app's files directory: one overview file and any number of per-key
 * music detail files for each scope, each scope in its own hashed directory. Every public method
 * moves to the IO dispatcher and takes one shared mutex, so all reads, writes and deletes across
 * every scope run one at a time. Writes go through AtomicFile so a failed write keeps the previous
 * content, and reads turn any error into null.
 */
package com.evnomex.client.core.playlist

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Schema-versioned media cache with independent files for overview and
 * long-tail detail records.
 */
class MediaCollectionCacheStore(context: Context) {
    private val root = File(context.filesDir, "media_collections_v1")
    private val mutex = Mutex()
    /**
     * Unknown keys in stored files are skipped rather than failing the decode, and default-valued
     * fields are still written out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    suspend fun readOverview(scope: String): MediaCollectionOverviewCache? = ioLocked {
        read(overviewFile(scope), MediaCollectionOverviewCache.serializer())
    }

    suspend fun writeOverview(scope: String, value: MediaCollectionOverviewCache) = ioLocked {
        write(overviewFile(scope), json.encodeToString(MediaCollectionOverviewCache.serializer(), value))
    }

    suspend fun readMusicDetail(scope: String, key: String): MusicCollectionDetailCache? = ioLocked {
        read(detailFile(scope, key), MusicCollectionDetailCache.serializer())
    }

    suspend fun writeMusicDetail(scope: String, value: MusicCollectionDetailCache) = ioLocked {
        // The file name comes from value.key, so readMusicDetail and removeMusicDetail must pass
        // that same key to find it.
        write(detailFile(scope, value.key), json.encodeToString(MusicCollectionDetailCache.serializer(), value))
    }

    suspend fun removeMusicDetail(scope: String, key: String): Boolean = ioLocked {
        // False when there was no file or it could not be deleted.
        detailFile(scope, key).delete()
    }

    private fun overviewFile(scope: String) =
        File(scopeDir(scope), "overview.json")

    private fun detailFile(scope: String, key: String) =
        File(scopeDir(scope), "detail_${digest(key)}.json")

    private fun scopeDir(scope: String) =
        File(root, digest(scope))

    // Returns null when the file is missing or cannot be read or decoded.
    private fun <T> read(file: File, serializer: KSerializer<T>): T? {
        return runCatching {
            // This return leaves read itself with null, not only the runCatching lambda.
            if (!file.exists()) return null
            AtomicFile(file).openRead().use { input ->
                json.decodeFromString(serializer, input.readBytes().decodeToString())
            }
        }.getOrNull()
    }

    private fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(text.encodeToByteArray())
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            // Discards the partial new file so the old one stays, then rethrows to the caller.
            atomic.failWrite(output)
            throw error
        }
    }

    private suspend fun <T> ioLocked(block: () -> T): T = withContext(Dispatchers.IO) {
        // Mutex is not reentrant, so a block must never call another ioLocked method.
        mutex.withLock(action = block)
    }

    /**
     * Each byte becomes two lowercase hex digits, giving a fixed 64-character name for any scope
     * or key string.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.encodeToByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
}
