/*
 * Shows the finished EPG match text in the given toast, then resets the shared match summary to
 * null once the show call returns.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import tv.own.owntv.features.epg.EpgMatchSummary
import tv.own.owntv.ui.components.InAppToastState

/**
 * Shows the EPG match toast for 6 s and clears the [finishedMatchState].
 */
internal suspend fun showEpgMatchToast(
    epgMatchToast: InAppToastState,
    text: String,
    finishedMatchState: MutableState<EpgMatchSummary?>,
) {
    epgMatchToast.show(text, 6000L)
    finishedMatchState.value = null
}
