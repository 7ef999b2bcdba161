/*
 * Shows a glass panel in the top-end corner that follows the UpdateManager's state flow, which it
 * gets from Koin and collects with the lifecycle. A LaunchedEffect keyed on the state handles the
 * timed side effects, while the Column's when block draws the matching content for each state.
 * Both when blocks must cover the same states. UpToDate and Failed each wait, reset the manager
 * and then call onDone. Idle calls onDone at once, and Available moves DPAD focus onto its first
 * button.
 */
package tv.own.owntv.features.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.update.UpdateManager
import tv.own.owntv.ui.components.OwnTVSpinner
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Status toast that reflects the [UpdateManager] state.
 *
 * Flow:
 *   • [UpdateManager.State.Checking] / [UpdateManager.State.Idle] → thin
 *     spinner + "Checking for updates…".
 *   • [UpdateManager.State.UpToDate] → "You're on the latest version", then
 *     auto-dismisses after a moment.
 *   • [UpdateManager.State.Failed] → short failure line, auto-dismisses.
 *   • [UpdateManager.State.Available] → update info + "What's new / Later".
 *   • [UpdateManager.State.Downloading] → spinner + download progress.
 *   • Switching to [UpdateManager.State.Idle] → toast vanishes.
 *
 * [onDone] is called whenever the toast wants to dismiss itself (auto-timeout,
 * back press or the user picking "Later"); the auto-timeouts also reset the
 * [UpdateManager].
 */
@Composable
fun UpdateStatusToast(
    onDone: () -> Unit,
    onViewChangelog: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val manager = koinInject<UpdateManager>()
    // Collection stops while the lifecycle is below STARTED, so states emitted while stopped are
    // skipped rather than queued.
    val state by manager.state.collectAsStateWithLifecycle()

    // The requester is attached only to the "What's new" button, so it can take focus only while
    // the Available content is composed.
    val focus = remember { FocusRequester() }
    // Because the effect is keyed on state, a new state cancels any pending delay. For example, if
    // UpToDate changes after 1,500 ms, the 2,000 ms delay is cancelled, so neither reset nor
    // onDone runs for it.
    LaunchedEffect(state) {
        when (state) {
            // Brief auto-dismiss after a successful no-op check.
            UpdateManager.State.UpToDate -> {
                delay(2_000)
                // Reset comes before onDone, so the manager is cleared before the caller reacts to
                // the dismissal.
                manager.reset()
                onDone()
            }
            // Brief auto-dismiss on failure.
            is UpdateManager.State.Failed -> {
                // Failure text stays 500 ms longer than the up-to-date message: 2,500 ms against
                // 2,000 ms.
                delay(2_500)
                manager.reset()
                onDone()
            }
            // Park focus on the first button so DPAD lands inside the prompt.
            is UpdateManager.State.Available -> runCatching { focus.requestFocus() }
            // Idle → out.
            UpdateManager.State.Idle -> onDone()
            else -> Unit
        }
    }

    // Glass panel inset from the top and end edges.
    val panelModifier = modifier
        .padding(top = 40.mpx, end = 40.mpx)
        .widthIn(min = 460.mpx, max = 680.mpx)
        .stageGlass(26.mpx, focused = true)
        .padding(horizontal = 26.mpx, vertical = 20.mpx)
        .focusGroup()

    Column(
        modifier = panelModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Copying the delegated state into a local lets the branches below smart-cast it to read
        // failure, info and percent.
        when (val s = state) {
            // Checking — small inline spinner + label, no card chrome.
            UpdateManager.State.Checking, UpdateManager.State.Idle -> {
                // Idle reuses the checking layout, so it shows a spinner until the effect's onDone
                // removes the toast.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OwnTVSpinner(size = 18)
                    Spacer(Modifier.width(14.mpx))
                    Text(
                        stringResource(R.string.update_checking),
                        style = stageText(17, 500),
                        color = StageColors.muted,
                    )
                }
            }

            UpdateManager.State.UpToDate -> {
                // The installed version is filled into the update_latest string.
                Text(
                    stringResource(R.string.update_latest, manager.currentVersion),
                    style = stageText(17, 500),
                    color = StageColors.muted,
                )
            }

            is UpdateManager.State.Failed -> {
                // The failure line comes from the failure value's own text and uses the same muted
                // style as the other status lines.
                Text(
                    s.failure.updateFailureText(),
                    style = stageText(17, 500),
                    color = StageColors.muted,
                )
            }

            is UpdateManager.State.Available -> {
                // The back handler is composed only in this branch, so back presses reach other
                // handlers in every other state.
                BackHandler { onDone() }
                Text(
                    stringResource(R.string.update_available),
                    style = stageText(21, 800),
                    color = StageColors.text,
                )
                Spacer(Modifier.height(4.dp))
                // The string receives the offered version first and the installed version second.
                Text(
                    stringResource(R.string.update_ready, s.info.version, manager.currentVersion),
                    style = stageText(17, 500),
                    color = StageColors.muted,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // This button holds the focus requester, so it is where the effect puts DPAD
                    // focus when an update is offered.
                    StageButton(
                        stringResource(R.string.update_whats_new),
                        onClick = onViewChangelog,
                        modifier = Modifier.focusRequester(focus),
                        minHeight = 52.mpx, fontSize = 18, compact = true,
                    )
                    // Unlike the timeouts, Later calls onDone without resetting the manager, so
                    // its Available state is left as it is.
                    StageButton(
                        stringResource(R.string.update_later), onClick = onDone,
                        minHeight = 52.mpx, fontSize = 18,
                    )
                }
            }

            is UpdateManager.State.Downloading -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OwnTVSpinner(size = 18)
                    Spacer(Modifier.width(14.mpx))
                    // The percentage is formatted into the label. The effect has no Downloading
                    // case, so the toast stays until the state changes.
                    Text(
                        stringResource(R.string.update_downloading, s.percent),
                        style = stageText(17, 500),
                        color = StageColors.muted,
                    )
                }
            }
        }
    }
}
