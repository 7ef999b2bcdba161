/*
 * Passes a trending item to the view model so it can flip the item's favorite state.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.home.TrendingHomeItem

internal class TrendingFavoriteToggler(
    private val vm: HomeViewModel,
) : (TrendingHomeItem) -> Unit {
    override fun invoke(item: TrendingHomeItem) {
        vm.toggleTrendingFavorite(item)
    }
}
