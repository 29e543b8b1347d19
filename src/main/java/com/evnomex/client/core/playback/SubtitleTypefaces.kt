/*
 * Builds and caches subtitle typefaces keyed by normalized weight, trying simpler ways to load the
 * bundled font at each step. get normalizes the weight and, under the object's lock, returns a
 * cached typeface or calls create. On API 29+, create builds a variable font first from a shared
 * in-memory buffer and then from the resource. Failing that, it builds from a file descriptor, and
 * last it falls back to the bundled family or a system sans-serif family. The shared buffer and
 * bundled family are each loaded at most once and reused by later create calls, which only run
 * inside get's lock.
 */
package com.evnomex.client.core.playback

import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.res.ResourcesCompat
import com.evnomex.client.R
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** 자막 렌더링 전용 Typeface를 굵기별로 캐시해 제공한다. */
internal object SubtitleTypefaces {
    /**
     * Caps the cache, so a ninth distinct weight evicts the least recently used entry.
     */
    private const val MAX_ENTRIES = 8

    /**
     * The third argument true makes the map access-ordered, so each cache hit refreshes recency;
     * removeEldestEntry runs after each insert and drops the oldest entry once size exceeds
     * MAX_ENTRIES.
     */
    private val cache = object : LinkedHashMap<Int, Typeface>(0, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Typeface>): Boolean =
            size > MAX_ENTRIES
    }
    private var sharedBuffer: ByteBuffer? = null
    /**
     * The tried flags remember a failed load, so a null buffer or family is not retried on every
     * create.
     */
    private var sharedBufferTried = false
    private var bundledFamily: Typeface? = null
    private var bundledFamilyTried = false

    fun get(context: Context, fontWeight: Int): Typeface {
        val weight = normalizedSubtitleFontWeight(fontWeight)
        return synchronized(this) {
            cache[weight] ?: create(context.applicationContext, weight).also { cache[weight] = it }
        }
    }

    private fun create(context: Context, weight: Int): Typeface {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // runCatching swallows each stage's failure so the next stage runs; the first success
            // returns straight from create.
            sharedBuffer(context)?.let { buffer ->
                runCatching { variableTypeface(weight) { Font.Builder(buffer) } }
                    .getOrNull()
                    ?.let { return it }
            }
            // Reached when the shared buffer is unavailable or building from it threw.
            runCatching { variableTypeface(weight) { Font.Builder(context.resources, R.font.noto_sans_kr) } }
                .getOrNull()
                ?.let { return it }
        }

        // Runs below API 29 or after both variable-font builds fail; for weight 600 the axis
        // setting is 'wght' 600.
        runCatching {
            context.resources.openRawResourceFd(R.font.noto_sans_kr).use { fd ->
                Typeface.Builder(fd.fileDescriptor)
                    .setFontVariationSettings("'wght' $weight")
                    .setWeight(weight)
                    .build()
            }
        }.getOrNull()?.let { return it }

        // Picks a system family by range, for example 550 gives sans-serif-medium; anything
        // outside 100..699, including 700 and up, gets sans-serif-black.
        val base = when (weight) {
            in 100..199 -> "sans-serif-thin"
            in 200..399 -> "sans-serif-light"
            in 400..499 -> "sans-serif"
            in 500..699 -> "sans-serif-medium"
            else -> "sans-serif-black"
        }
        val family = bundledFamily(context) ?: Typeface.create(base, Typeface.NORMAL)
        // Typeface.create with an explicit weight needs API 28; older versions return the family
        // unchanged.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(family, weight, false)
        } else {
            family
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private inline fun variableTypeface(
        weight: Int,
        builder: () -> Font.Builder
    ): Typeface {
        // The weight goes both to the variation axis and to the font's declared weight, and the
        // typeface style repeats it as upright.
        val font = builder()
            .setFontVariationSettings("'wght' $weight")
            .setWeight(weight)
            .build()
        val fontFamily = FontFamily.Builder(font).build()
        return Typeface.CustomFallbackBuilder(fontFamily)
            .setStyle(FontStyle(weight, FontStyle.FONT_SLANT_UPRIGHT))
            .build()
    }

    private fun sharedBuffer(context: Context): ByteBuffer? {
        if (sharedBufferTried) return sharedBuffer
        sharedBufferTried = true
        // Tries to memory-map the resource bytes in place; a declared length of zero or less
        // raises an error, so getOrElse falls through to the copy path.
        sharedBuffer = runCatching {
            context.resources.openRawResourceFd(R.font.noto_sans_kr).use { fd ->
                val length = fd.declaredLength
                if (length <= 0L) error("compressed font resource")
                FileInputStream(fd.fileDescriptor).use { input ->
                    input.channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        fd.startOffset,
                        length
                    )
                }
            }
        }.getOrElse {
            // Copies the whole resource into a direct buffer; rewind resets the position to 0
            // after put so Font.Builder reads every byte. Yields null if this also fails.
            runCatching {
                context.resources.openRawResource(R.font.noto_sans_kr).use { input ->
                    val bytes = input.readBytes()
                    ByteBuffer.allocateDirect(bytes.size).apply {
                        put(bytes)
                        rewind()
                    }
                }
            }.getOrNull()
        }
        return sharedBuffer
    }

    /**
     * Loads the resource family once; a failure leaves null, and create then uses a system family.
     */
    private fun bundledFamily(context: Context): Typeface? {
        if (!bundledFamilyTried) {
            bundledFamilyTried = true
            bundledFamily = runCatching {
                ResourcesCompat.getFont(context, R.font.noto_sans_kr)
            }.getOrNull()
        }
        return bundledFamily
    }
}
