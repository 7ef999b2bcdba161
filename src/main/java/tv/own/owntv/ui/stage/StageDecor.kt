/*
 * Backgrounds and drawing helpers of the stage: the page glow, frosted glass panels, the selected
 * bar, image veils, inner rings and playlist colours.
 */
package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

/** Resting colour behind episode stills and thumbnails while they load or when they are missing. */
val stageStillBack = Color(0xFF17211F)

/**
 * The page's accent glow: a soft radial light of [accent] from the top-left corner, fading out
 * before the middle of the screen. Draw it over the page colour.
 */
fun Modifier.stageBackground(accent: Color): Modifier = drawBehind {
    drawRect(
        Brush.radialGradient(
            0f to accent.copy(alpha = 0.16f),
            1f to Color.Transparent,
            center = Offset(size.width * 0.1f, 0f),
            radius = size.maxDimension * 0.7f,
        ),
    )
}

/**
 * A frosted glass panel of corner [radius]: a translucent light fill and a hairline edge. A
 * [focused] (raised) panel is denser, for sheets and toasts laid over busy content.
 */
fun Modifier.stageGlass(radius: Dp, focused: Boolean = false): Modifier {
    val shape = RoundedCornerShape(radius)
    val fill = if (focused) Color(0xE6141D1B) else Color.White.copy(alpha = 0.06f)
    val edge = Color.White.copy(alpha = if (focused) 0.14f else 0.09f)
    return background(fill, shape).border(1.mpx, edge, shape)
}

/**
 * Marks the selected entry of a list: a solid [color] bar on the left edge, [length] tall and
 * centred vertically.
 */
fun Modifier.stageSelectedBar(color: Color, length: Dp): Modifier = drawBehind {
    val w = 4.mpx.toPx()
    val h = length.toPx().coerceAtMost(size.height)
    drawRoundRect(
        color,
        topLeft = Offset(0f, (size.height - h) / 2f),
        size = Size(w, h),
        cornerRadius = CornerRadius(w / 2f),
    )
}

/**
 * A page-coloured veil over the left of an image: [stops] give the veil's alpha at fractions of
 * the width, left to right.
 */
fun Modifier.backdropLeftWash(vararg stops: Pair<Float, Float>): Modifier {
    val colorStops = stops.map { (at, alpha) -> at to StageColors.wash.copy(alpha = alpha) }.toTypedArray()
    return drawBehind { drawRect(Brush.horizontalGradient(*colorStops)) }
}

/**
 * Strokes a ring of [strokePx] just inside the bounds, with corner radius [radiusPx], so the ring
 * follows a rounded card's edge without being clipped.
 */
fun DrawScope.drawInnerRing(color: Color, strokePx: Float, radiusPx: Float) {
    val half = strokePx / 2f
    drawRoundRect(
        color,
        topLeft = Offset(half, half),
        size = Size(size.width - strokePx, size.height - strokePx),
        cornerRadius = CornerRadius((radiusPx - half).coerceAtLeast(0f)),
        style = Stroke(strokePx),
    )
}

/**
 * The colour a playlist mark is drawn in: its own colour, or one derived from the label so each
 * playlist keeps the same colour.
 */
val PlaylistMark.shownColor: Color
    get() = colorValue?.let { Color(it) }
        ?: Color.hsv(((label.hashCode() % 360) + 360f) % 360f, 0.5f, 0.92f)
