/*
 * Shows the stored message in the in-app toast, then refreshes the view model. It serves as the
 * activation fallback built by TrendingActivateHandlerAlt.
 */
package tv.own.owntv.features.home

import tv.own.owntv.ui.components.InAppToastState

internal class TrendingUnavailableActionAlt(
    private val trendingToast: InAppToastState,
    private val trendingUnavailableMessage: String,
    private val vm: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        trendingToast.show(trendingUnavailableMessage)
        vm.refresh()
    }
}
