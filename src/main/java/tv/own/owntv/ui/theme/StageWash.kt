/*
 * Gradient veils drawn over images: a colour wash along one axis, and edges that dissolve into
 * whatever lies beneath.
 */
package tv.own.owntv.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Fills the element with a gradient of [stops] (fraction to colour), left to right when
 * [horizontal], else top to bottom.
 */
fun Modifier.gradientWash(horizontal: Boolean, vararg stops: Pair<Float, Color>): Modifier =
    drawBehind {
        drawRect(if (horizontal) Brush.horizontalGradient(*stops) else Brush.verticalGradient(*stops))
    }

/**
 * Fades the content out towards its left edge over the first [horizontal] of the width, and
 * towards its bottom edge over the last [vertical] of the height.
 */
fun Modifier.dissolveEdges(horizontal: Float, vertical: Float): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            if (horizontal > 0f) {
                drawRect(
                    Brush.horizontalGradient(
                        0f to Color.Transparent,
                        horizontal to Color.Black,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            }
            if (vertical > 0f) {
                drawRect(
                    Brush.verticalGradient(
                        (1f - vertical) to Color.Black,
                        1f to Color.Transparent,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            }
        }
