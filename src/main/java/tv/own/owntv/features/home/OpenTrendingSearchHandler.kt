/*
 * Opens a search for a trending item. It stops the home preview first, then passes the callback
 * the canonical title from the item's snapshot.
 */
package tv.own.owntv.features.home

import tv.own.owntv.core.home.TrendingHomeItem

internal class OpenTrendingSearchHandler(
    private val vm: HomeViewModel,
    private val onOpenTrendingSearch: (String) -> Unit,
) : (TrendingHomeItem) -> Unit {
    override fun invoke(item: TrendingHomeItem) {
        vm.stopPreview()
        onOpenTrendingSearch(item.snapshot.canonicalTitle)
    }
}
