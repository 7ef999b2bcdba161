/*
 * Draws an endless loading indicator: a faint full ring with a brighter 100-degree arc that sweeps
 * once round every 900 ms. The infinite transition supplies the arc's start angle, and the canvas
 * redraws both arcs from it on each frame, sized to the caller's box.
 */
package tv.own.owntv.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

/** A turning arc of [size] mpx, for work in progress. */
@Composable
fun OwnTVSpinner(size: Int) {
    // Linear easing with Restart makes 360 wrap straight back to 0 with no pause or slowdown, so
    // the turning looks continuous.
    val turn by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "turn",
    )
    val track = StageColors.faint
    val arc = StageColors.text
    Canvas(Modifier.size(size.mpx)) {
        // The stroke is a ninth of the shorter side, so a box 36 px wide gets a 4 px stroke.
        val width = this.size.minDimension / 9f
        val stroke = Stroke(width = width, cap = StrokeCap.Round)
        // Inset by half the stroke so the ring stays inside the box.
        val inset = Offset(width / 2, width / 2)
        val ring = Size(this.size.width - width, this.size.height - width)
        drawArc(track, 0f, 360f, useCenter = false, topLeft = inset, size = ring, style = stroke)
        drawArc(arc, turn, 100f, useCenter = false, topLeft = inset, size = ring, style = stroke)
    }
}
