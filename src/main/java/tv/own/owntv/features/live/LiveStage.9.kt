/*
 * Draws one clickable row of the live category column as a StageSurface holding a Row that starts
 * with a small rounded marker. Selection is shown twice: stageSelectedBar on the surface for the
 * selected row only, and a tinted marker when the row is selected or has focus, using the focus
 * flag StageSurface passes to its content.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageSelectedBar
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent

// One category row in the live column; the selected row gets the accent bar.
@Composable
private fun LiveColumnItem(
    entry: LiveCategoryEntry,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once so the selected bar and the marker share the same accent.
    val acc = stageAccent
    val radius = 15.mpx
    // Full width, a 2 mpx gap below, and at least 52 mpx tall, though taller content can still
    // grow the row.
    val rowMod = modifier
        .fillMaxWidth()
        .padding(bottom = 2.mpx)
        .heightIn(min = 52.mpx)
    StageSurface(
        onClick = onClick,
        radius,
        modifier = rowMod.then(
            if (selected) Modifier.stageSelectedBar(acc.accent, 14.mpx) else Modifier,
        ),
        onLongClick = onLongClick,
    ) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.mpx, vertical = 9.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val accentBar = 4.mpx
            Box(
                Modifier
                    .width(accentBar)
                    .height(20.mpx)
                    .clip(RoundedCornerShape(4.mpx))
                    .background(
                        if (selected || focused) {
                            // At 35% alpha the marker stays softer than the full-strength selected
                            // bar.
                            acc.accent.copy(alpha = 0.35f)
                        } else {
                            // Transparent rather than absent, so the 4 mpx slot stays reserved and
                            // the row's content does not shift when focus or selection changes.
                            Color.Transparent
                        },
                    ),
            )
            // An 8 mpx gap after the marker.
            Spacer(Modifier.width(8.mpx))
        }
    }
}
