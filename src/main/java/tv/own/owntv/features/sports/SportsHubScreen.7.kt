/*
 * Draws a pill-shaped chip that builds its own selected or unselected background and passes it to
 * StageSurface, which handles clicks and tells the content whether it is focused. All sizes go
 * through mpx.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.drawInnerRing
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

// Pill-shaped chip with an optional icon and label; a selected chip gets an accent tint and an inner ring.
@Composable
fun SportsChip(
    text: String,
    on: Boolean,
    modifier: Modifier = Modifier,
    icon: OwnTVIcon? = null,
    dim: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val a = stageAccent
    // The same radius shapes the fill, the inner ring and StageSurface, so their corners match.
    val r = 26.mpx
    val fill =
        if (on) {
            Modifier
                .background(a.accent.copy(alpha = 0.22f), RoundedCornerShape(r))
                .drawBehind {
                    // Runs in draw scope, where mpx values become pixels: the ring width is 1.5
                    // mpx and the radius is passed in pixels too.
                    drawInnerRing(a.accent.copy(alpha = 0.7f), 1.mpx.toPx() * 1.5f, r.toPx())
                }
        } else {
            // Unselected chips get a flat control fill and no ring.
            Modifier.background(StageColors.controlFill, RoundedCornerShape(r))
        }
    // The fill goes in through background, not onto the caller's modifier, and the caller's
    // modifier always gets a fixed 51 mpx height.
    StageSurface(
        onClick = onClick,
        radius = r,
        modifier = modifier.height(51.mpx),
        background = fill,
        onLongClick = onLongClick,
    ) { focused ->
        // Focus wins over the dimmed and selected states.
        val c =
            when {
                // A chip that is focused and dim shows onAccent, not muted.
                focused -> a.onAccent
                dim -> StageColors.muted
                on -> StageColors.text
                else -> StageColors.body
            }
        Row(
            Modifier.padding(horizontal = 21.mpx),
            horizontalArrangement = Arrangement.spacedBy(10.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passing empty text with an icon gives an icon-only chip, and spacedBy adds no gap
            // around a single child.
            if (icon != null) OwnTVIcon(icon, c, Modifier.size(20.mpx))
            if (text.isNotEmpty()) {
                Text(
                    text,
                    color = c,
                    style = stageText(19.5f, 600),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
