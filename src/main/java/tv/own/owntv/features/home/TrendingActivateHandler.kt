/*
 * Activates a trending item by passing it to the activation callback along with a fallback that
 * shows a toast and refreshes.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.ui.components.InAppToastState

internal class TrendingActivateHandler(
    private val onActivateTrending: (TrendingHomeItem, () -> Unit) -> Unit,
    private val trendingToast: InAppToastState,
    private val trendingUnavailableMessage: String,
    private val vm: HomeViewModel,
) : (TrendingHomeItem) -> Unit {
    override fun invoke(item: TrendingHomeItem) {
        // A new fallback is built on each call, and only the callback decides whether and when it
        // runs.
        onActivateTrending(item, TrendingUnavailableAction(trendingToast, trendingUnavailableMessage, vm))
    }
}
