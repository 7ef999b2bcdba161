/*
 * Turns each catch-up-unavailable signal into an in-app toast with a fixed message.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.ui.components.InAppToastState

internal class CatchupUnavailableCollector(
    private val toast: InAppToastState,
    private val catchupUnavailable: String
) : FlowCollector<Unit> {
    /**
     * The Unit value carries nothing, so every emission shows the same text again.
     */
    override suspend fun emit(value: Unit) {
        toast.show(catchupUnavailable)
    }
}
