/*
 * Shows a 280-wide resume bar under an entry, but only when both duration and position are
 * positive.
 */
package tv.own.owntv.features.more

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.ranges.coerceIn
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.theme.mpx

/** Resume progress for an entry that was stopped part-way through. */
internal class HistoryEntryProgress(private val entry: HistoryEntry) : @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(it: Boolean) {
        // Zero duration would divide by zero, and zero position means nothing was watched; either
        // case hides the bar.
        if (entry.durationMs > 0 && entry.positionMs > 0) {
            // For example, 30000 of 60000 ms gives 0.5, and a position past the end clamps to 1.
            StageProgress(
                progress = (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f),
                modifier = Modifier
                    .padding(top = 10.mpx)
                    .width(280.mpx),
            )
        }
    }
}
