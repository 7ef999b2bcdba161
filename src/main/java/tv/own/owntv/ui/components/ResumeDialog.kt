/*
 * Offers a choice between resuming a title at a saved position and starting from the beginning, in
 * a stage popup whose Resume button gets focus when the dialog first composes. The saved position
 * is shown through playbackPosition, which turns milliseconds into a clock-style label.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.mpx

/** Asks whether to resume at [position] (ms) or to start over; Resume has the focus. */
@Composable
fun ResumeDialog(
    position: Long,
    onResume: () -> Unit,
    onStartOver: () -> Unit,
    onDismiss: () -> Unit,
) {
    val first = remember { FocusRequester() }
    StagePopup(onDismiss, title = stringResource(R.string.components_resume_title)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.mpx)) {
            StageButton(
                stringResource(R.string.components_resume_from, playbackPosition(position)),
                onResume,
                Modifier.fillMaxWidth().focusRequester(first),
            )
            StageButton(stringResource(R.string.components_start_over), onStartOver, Modifier.fillMaxWidth(), primary = false)
        }
        // If the focus request throws, the error is swallowed and the dialog stays open without
        // focus.
        LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    }
}

/** A playback position as "m:ss", or "h:mm:ss" from one hour on. */
internal fun playbackPosition(ms: Long): String {
    // Whole seconds, truncated, and negative input counts as zero. For example, 3 725 400 ms gives
    // 3725 s, so h is 1, m is 2 and s is 5, and the label is 1:02:05; 65 000 ms gives 1:05.
    val seconds = (ms / 1000).coerceAtLeast(0)
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
