/*
 * Suspends until matchFinished completes or the calling coroutine is cancelled. Each summary goes
 * to a collector that updates finishedMatch while the guide is hidden.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tv.own.owntv.features.epg.EpgMatchSummary
import tv.own.owntv.features.epg.EpgViewModel

internal suspend fun collectFinishedMatches(
    epgVm: EpgViewModel,
    currentGuideOnScreen: State<Boolean>,
    finishedMatch: MutableState<EpgMatchSummary?>,
) {
    epgVm.matchFinished.collect(FinishedMatchCollector(currentGuideOnScreen, finishedMatch))
}
