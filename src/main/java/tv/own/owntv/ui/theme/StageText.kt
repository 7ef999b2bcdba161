/*
 * Text styles and shadow colours of the stage. Sizes are in mpx, so text follows the UI zoom.
 */
package tv.own.owntv.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * A text style of [size] mpx and the numeric font [weight] (400 regular … 800 extra bold).
 */
fun stageText(size: Number, weight: Int, letterSpacing: TextUnit = TextUnit.Unspecified): TextStyle =
    TextStyle(
        fontSize = size.toFloat().mpxSp,
        fontWeight = FontWeight(weight),
        letterSpacing = letterSpacing,
    )

/** Colour of a soft drop shadow at [alpha]. */
fun stageShadow(alpha: Float): Color = Color.Black.copy(alpha = alpha)
