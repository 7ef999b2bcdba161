/*
 * Connects a flow of nullable match alerts to Compose state: every emission, including null,
 * overwrites the goal toast state so that readers see only the latest alert.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.sports.MatchAlert

/**
 * Stores each emitted match alert as the current goal toast.
 */
internal class GoalToastCollector(
    private val goalToastState: MutableState<MatchAlert?>,
) : FlowCollector<MatchAlert?> {
    override suspend fun emit(value: MatchAlert?) {
        goalToastState.value = value
    }
}
