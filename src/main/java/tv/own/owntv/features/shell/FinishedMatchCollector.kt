/*
 * Stores each emitted EpgMatchSummary in a Compose state owned by the caller, so the newest value
 * replaces the previous one. currentGuideOnScreen is read again at every emission rather than
 * once.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.features.epg.EpgMatchSummary

internal class FinishedMatchCollector(
    private val currentGuideOnScreen: State<Boolean>,
    private val finishedMatch: MutableState<EpgMatchSummary?>,
) : FlowCollector<EpgMatchSummary> {
    override suspend fun emit(value: EpgMatchSummary) {
        // The finished match is only recorded while the guide is not showing
        if (!currentGuideOnScreen.value) {
            finishedMatch.value = value
        }
    }
}
