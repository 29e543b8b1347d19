/*
 * Turns subtitle settings into Media3 SubtitleView styling. The normalize helpers clamp each
 * setting to its constant range. The scale helpers shrink text for narrow players or portrait
 * screens, staying between MIN_SUBTITLE_SCALE and 1. PlayerView.applySubtitleStyle picks a scale
 * and passes everything to SubtitleView.applySubtitleStyle. That method clamps the values, stores
 * them as a view tag, and reconfigures the view only when they differ from the stored state or
 * force is set.
 */
@file:JvmName("SubtitleStyleKt")

package com.evnomex.client.core.playback

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.evnomex.client.R

const val DEFAULT_SUBTITLE_TEXT_SIZE_SP = 20

const val MIN_SUBTITLE_TEXT_SIZE_SP = 8

const val MAX_SUBTITLE_TEXT_SIZE_SP = 72

const val DEFAULT_SUBTITLE_FOREGROUND_COLOR = Color.WHITE

const val DEFAULT_SUBTITLE_FONT_WEIGHT = 400

const val MIN_SUBTITLE_FONT_WEIGHT = 100

const val MAX_SUBTITLE_FONT_WEIGHT = 900

const val DEFAULT_SUBTITLE_BACKGROUND_TRANSPARENCY = 30

const val DEFAULT_SUBTITLE_BOTTOM_POSITION = 4

const val MIN_SUBTITLE_BOTTOM_POSITION = 0

const val MAX_SUBTITLE_BOTTOM_POSITION = 13

/**
 * Equals 3, so the default position 4 gives one percent of bottom padding.
 */
const val BOTTOM_POSITION_OFFSET = DEFAULT_SUBTITLE_BOTTOM_POSITION - 1

const val MIN_SUBTITLE_SCALE = 0.35f

fun normalizedSubtitleTextSizeSp(sizeSp: Int): Int =
    sizeSp.coerceIn(MIN_SUBTITLE_TEXT_SIZE_SP, MAX_SUBTITLE_TEXT_SIZE_SP)

fun normalizedSubtitleFontWeight(weight: Int): Int =
    weight.coerceIn(MIN_SUBTITLE_FONT_WEIGHT, MAX_SUBTITLE_FONT_WEIGHT)

fun normalizedSubtitleBackgroundTransparency(percent: Int): Int =
    percent.coerceIn(0, 100)

fun normalizedSubtitleBottomPosition(value: Int): Int =
    value.coerceIn(MIN_SUBTITLE_BOTTOM_POSITION, MAX_SUBTITLE_BOTTOM_POSITION)

/**
 * Clamps first, then subtracts the offset: position 13 gives a fraction of 0.10, and positions 0
 * to 3 all give 0.
 */
fun subtitleBottomPaddingFraction(position: Int): Float =
    (normalizedSubtitleBottomPosition(position) - BOTTOM_POSITION_OFFSET).coerceAtLeast(0) / 100f

/**
 * Ratio of player width to reference width, clamped to MIN_SUBTITLE_SCALE..1; 360 over 800 gives
 * 0.45, and 200 over 800 gives 0.35. A non-positive width yields 1.
 */
fun subtitlePlayerScale(playerWidthDp: Int, referenceWidthDp: Int): Float {
    if (playerWidthDp <= 0 || referenceWidthDp <= 0) return 1f
    return (playerWidthDp.toFloat() / referenceWidthDp.toFloat()).coerceIn(MIN_SUBTITLE_SCALE, 1f)
}

fun subtitleViewportScale(widthDp: Int, heightDp: Int): Float {
    // Only portrait viewports shrink: landscape, square or non-positive sizes give 1, while 400 by
    // 800 gives 0.5.
    if (widthDp <= 0 || heightDp <= 0 || widthDp >= heightDp) return 1f
    return subtitlePlayerScale(widthDp, heightDp)
}

fun subtitleBackgroundColor(transparencyPercent: Int): Int {
    val opacityPercent = 100 - normalizedSubtitleBackgroundTransparency(transparencyPercent)
    // Integer math truncates: transparency 30 gives opacity 70 and alpha 178.
    val alpha = opacityPercent * 255 / 100
    return Color.argb(alpha, 0, 0, 0)
}

fun subtitleTypeface(context: Context, fontWeight: Int): Typeface =
    SubtitleTypefaces.get(context, fontWeight)

fun SubtitleView.applySubtitleStyle(
    style: SubtitleStyle,
    textSizeSp: Int,
    foregroundColor: Int,
    fontWeight: Int,
    backgroundTransparency: Int,
    bottomPosition: Int = DEFAULT_SUBTITLE_BOTTOM_POSITION,
    viewportScale: Float = 1f,
    force: Boolean = false,
) {
    val normalizedScale = viewportScale.coerceIn(MIN_SUBTITLE_SCALE, 1f)
    val nextState = AppliedSubtitleStyle(
        style = style,
        textSizeSp = normalizedSubtitleTextSizeSp(textSizeSp),
        foregroundColor = foregroundColor,
        fontWeight = normalizedSubtitleFontWeight(fontWeight),
        backgroundTransparency = normalizedSubtitleBackgroundTransparency(backgroundTransparency),
        bottomPosition = normalizedSubtitleBottomPosition(bottomPosition),
        viewportScale = normalizedScale,
    )
    // The last applied state lives in a view tag, so a repeated call with an equal state skips
    // every setter unless force is set.
    if (force || (getTag(R.id.subtitle_style_state)) != nextState) {
        setTag(R.id.subtitle_style_state, nextState)
        setApplyEmbeddedStyles(true)
        // Embedded cue styles stay, but embedded font sizes are ignored so the fixed size set
        // below takes effect.
        setApplyEmbeddedFontSizes(false)
        setBottomPaddingFraction(subtitleBottomPaddingFraction(nextState.bottomPosition))
        // The scale multiplies the clamped size: 20 sp at scale 0.45 becomes 9 sp.
        setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, nextState.textSizeSp * normalizedScale)
        val typeface = subtitleTypeface(context, fontWeight)
        // STANDARD and SHADOW differ only in edge type and keep a transparent background; only
        // BOXED draws a black background, whose alpha follows the transparency setting.
        val captionStyle = when (style) {
            SubtitleStyle.STANDARD -> CaptionStyleCompat(
                foregroundColor,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                Color.BLACK,
                typeface,
            )
            SubtitleStyle.SHADOW -> CaptionStyleCompat(
                foregroundColor,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                Color.BLACK,
                typeface,
            )
            SubtitleStyle.BOXED -> CaptionStyleCompat(
                foregroundColor,
                subtitleBackgroundColor(backgroundTransparency),
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_NONE,
                Color.BLACK,
                typeface,
            )
        }
        setStyle(captionStyle)
    }
}

fun PlayerView.applySubtitleStyle(
    style: SubtitleStyle,
    textSizeSp: Int,
    foregroundColor: Int,
    fontWeight: Int,
    backgroundTransparency: Int,
    bottomPosition: Int = DEFAULT_SUBTITLE_BOTTOM_POSITION,
    viewportWidthDp: Int = resources.configuration.screenWidthDp,
    viewportHeightDp: Int = resources.configuration.screenHeightDp,
    playerWidthDp: Int? = null,
    referenceWidthDp: Int? = null,
    force: Boolean = false,
) {
    // Without an explicit reference, the longer screen side is used, so in landscape a player as
    // wide as the screen gets scale 1.
    val reference = referenceWidthDp ?: maxOf(viewportWidthDp, viewportHeightDp)
    val viewportScale = if (playerWidthDp != null) {
        subtitlePlayerScale(playerWidthDp, reference)
    } else {
        subtitleViewportScale(viewportWidthDp, viewportHeightDp)
    }
    // If the PlayerView has no subtitle view, nothing is applied.
    subtitleView?.applySubtitleStyle(
        style = style,
        textSizeSp = textSizeSp,
        foregroundColor = foregroundColor,
        fontWeight = fontWeight,
        backgroundTransparency = backgroundTransparency,
        bottomPosition = bottomPosition,
        viewportScale = viewportScale,
        force = force,
    )
}
