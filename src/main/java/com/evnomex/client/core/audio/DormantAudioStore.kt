package com.evnomex.client.core.audio

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

/**
 * On-disk store for the dormant audio snapshot.
 *
 * Writes go to a temporary file that is then renamed over the target. Every IO failure is
 * swallowed: a missing or unreadable snapshot loads as null.
 */
class DormantAudioStore(context: Context) {

    private val file: File = File(context.filesDir, "dormant_audio_v1.json")
    /**
     * Unknown keys are ignored so files with extra fields still decode.
     */
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    internal fun load(): DormantAudioSnapshot? = runCatching {
        if (!file.isFile) null else json.decodeFromString(DormantAudioSnapshot.serializer(), file.readText())
    }.getOrNull()

    internal fun save(snapshot: DormantAudioSnapshot) {
        runCatching {
            // Kept beside the target so the rename stays on one filesystem.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(DormantAudioSnapshot.serializer(), snapshot))
            // Fall back to copying the contents when the rename is not possible.
            if (!tmp.renameTo(file)) {
                // This direct write is not atomic: an interrupted copy leaves a partial file,
                // which load then returns as null.
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }
    }

    internal fun clear() {
        runCatching { if (file.exists()) file.delete() }
    }
}
