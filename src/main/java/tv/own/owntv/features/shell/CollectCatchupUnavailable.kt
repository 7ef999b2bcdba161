/*
 * Listens to the live view model's catch-up-unavailable events and shows each one as a toast
 * through CatchupUnavailableCollector.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.ui.components.InAppToastState

/** Shows a toast each time the live view model reports that catch-up is unavailable. */
internal suspend fun collectCatchupUnavailable(
    liveVm: LiveViewModel,
    toast: InAppToastState,
    catchupUnavailable: String
) {
    // Suspends until the flow completes or the calling coroutine is cancelled.
    liveVm.catchupUnavailable.collect(CatchupUnavailableCollector(toast, catchupUnavailable))
}
