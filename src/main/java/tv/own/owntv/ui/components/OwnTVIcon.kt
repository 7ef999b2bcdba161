/*
 * The app's glyphs. Each entry is drawn as one plain solid shape in the tint colour, picked so
 * that glyphs shown side by side differ; arrows and play marks point the way their names say.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

enum class OwnTVIcon(internal val glyph: Glyph) {
    // Sections
    LIVE_TV(Glyph.SQUARE),
    MOVIES(Glyph.BAR),
    SERIES(Glyph.DIAMOND),
    EPG(Glyph.BAR),
    CATCHUP(Glyph.LEFT),
    HISTORY(Glyph.CIRCLE),
    CLOCK(Glyph.CIRCLE),
    DOWNLOADS(Glyph.DOWN),
    SETTINGS(Glyph.DIAMOND),
    PROFILES(Glyph.CIRCLE),
    PERSON(Glyph.CIRCLE),
    PEOPLE(Glyph.BAR),
    PLAYLIST(Glyph.SQUARE),

    // Actions
    PLAY(Glyph.RIGHT),
    PLAY_CIRCLE(Glyph.CIRCLE),
    REWIND(Glyph.LEFT),
    REFRESH(Glyph.CIRCLE),
    PENCIL(Glyph.DIAMOND),
    TRASH(Glyph.SQUARE),
    SHARE(Glyph.RIGHT),
    EXTERNAL(Glyph.SQUARE),
    CHECK(Glyph.DOWN),
    EXPAND(Glyph.DOWN),
    SORT(Glyph.BAR),
    LIST(Glyph.BAR),
    GRID(Glyph.SQUARE),
    EYE_OFF(Glyph.DIAMOND),

    // Arrows
    CHEVRON(Glyph.RIGHT),
    CHEVRON_LEFT(Glyph.LEFT),
    CHEVRON_DOWN(Glyph.DOWN),

    // Marks
    FAVORITE(Glyph.DIAMOND),
    HEART_FILLED(Glyph.DIAMOND),
    STAR(Glyph.DIAMOND),
    SPARKLE(Glyph.DIAMOND),
    BELL(Glyph.CIRCLE),
    INFO(Glyph.CIRCLE),
    WARNING(Glyph.UP),
    SUBTITLE(Glyph.BAR),
    LANGUAGE(Glyph.CIRCLE),

    // Sources
    PHONE(Glyph.SQUARE),
    CLOUD(Glyph.CIRCLE),
    FOLDER(Glyph.SQUARE),
    IMAGE(Glyph.SQUARE),
}

internal enum class Glyph { CIRCLE, SQUARE, BAR, DIAMOND, UP, DOWN, LEFT, RIGHT }

/**
 * Draws [icon] in [tint], filling [modifier]'s size. A [filled] glyph takes the whole box; others
 * keep a small margin, so a filled mark reads heavier beside its outline twin.
 */
@Composable
fun OwnTVIcon(icon: OwnTVIcon, tint: Color, modifier: Modifier = Modifier, filled: Boolean = false) {
    Canvas(modifier) {
        val inset = if (filled) 0f else size.minDimension * 0.1f
        drawGlyph(icon.glyph, tint, inset)
    }
}

private fun DrawScope.drawGlyph(glyph: Glyph, color: Color, inset: Float) {
    val l = inset
    val t = inset
    val r = size.width - inset
    val b = size.height - inset
    val cx = size.width / 2f
    val cy = size.height / 2f
    fun polygon(vararg xy: Float) {
        val path = Path().apply {
            moveTo(xy[0], xy[1])
            for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
            close()
        }
        drawPath(path, color)
    }
    when (glyph) {
        Glyph.CIRCLE -> drawCircle(color, radius = (minOf(r - l, b - t)) / 2f)
        Glyph.SQUARE -> drawRoundRect(
            color,
            topLeft = Offset(l, t),
            size = Size(r - l, b - t),
            cornerRadius = CornerRadius((r - l) * 0.2f),
        )
        Glyph.BAR -> {
            val h = (b - t) * 0.5f
            drawRoundRect(
                color,
                topLeft = Offset(l, cy - h / 2f),
                size = Size(r - l, h),
                cornerRadius = CornerRadius(h / 3f),
            )
        }
        Glyph.DIAMOND -> polygon(cx, t, r, cy, cx, b, l, cy)
        Glyph.UP -> polygon(cx, t, r, b, l, b)
        Glyph.DOWN -> polygon(l, t, r, t, cx, b)
        Glyph.LEFT -> polygon(r, t, r, b, l, cy)
        Glyph.RIGHT -> polygon(l, t, r, cy, l, b)
    }
}
