/*
 * Shows the stored message as an in-app toast, then refreshes the view model. It serves as the
 * fallback when a trending item is activated.
 */
package tv.own.owntv.features.home

import tv.own.owntv.ui.components.InAppToastState

internal class TrendingUnavailableAction(
    private val trendingToast: InAppToastState,
    private val trendingUnavailableMessage: String,
    private val vm: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        trendingToast.show(trendingUnavailableMessage)
        vm.refresh()
    }
}
