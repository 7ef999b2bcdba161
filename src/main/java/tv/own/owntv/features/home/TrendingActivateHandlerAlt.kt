/*
 * Passes a trending item to the activation callback along with a fallback that shows the stored
 * message as a toast and refreshes the view model.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.ui.components.InAppToastState

internal class TrendingActivateHandlerAlt(
    private val onActivateTrending: (TrendingHomeItem, () -> Unit) -> Unit,
    private val trendingToast: InAppToastState,
    private val trendingUnavailableMessage: String,
    private val vm: HomeViewModel,
) : (TrendingHomeItem) -> Unit {
    override fun invoke(item: TrendingHomeItem) {
        // A fresh fallback is created on each call, and whether it ever runs is left to the
        // callback.
        onActivateTrending(item, TrendingUnavailableActionAlt(trendingToast, trendingUnavailableMessage, vm))
    }
}
