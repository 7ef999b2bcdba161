/*
 * The stage's fixed colours and corner radii. Text colours are white at falling strengths over the
 * dark page; the accent lives in the palette (StagePalette.kt), since it can change at run time.
 */
package tv.own.owntv.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

object StageColors {
    val text = Color(0xFFF2F6F5)
    val itemText = Color.White.copy(alpha = 0.86f)
    val body = Color.White.copy(alpha = 0.76f)
    val muted = Color.White.copy(alpha = 0.60f)
    val textMuted = muted
    val dim = Color.White.copy(alpha = 0.42f)
    val textDim = dim
    val faint = Color.White.copy(alpha = 0.28f)

    /** Text and lines on a focused surface. */
    val fxText = Color.White
    val fxLine = Color.White.copy(alpha = 0.84f)

    /** Light ink for faint fills and rings, used with a low alpha. */
    val ink = Color.White
    val hairline = Color.White.copy(alpha = 0.10f)
    val controlFill = Color.White.copy(alpha = 0.07f)

    /** The page colour, for veils that fade images into the page. */
    val wash = Color(0xFF0A1211)
    val scrim = Color.Black.copy(alpha = 0.62f)

    val accentSoft = Color(0xFF9BE3CB)
    val like = Color(0xFFFF5F7E)
    val warn = Color(0xFFFFB648)
    val danger = Color(0xFFFF6464)
}

object StageRadii {
    /** Channel logo plates. */
    val plate: Dp get() = 14.mpx

    /** Sheets and side panels. */
    val sheet: Dp get() = 30.mpx
}
