/*
 * Forwards a trending row index to the view model's trending navigation.
 */
package tv.own.owntv.features.home

internal class TrendingNavigator(
    private val vm: HomeViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        vm.navigateTrending(index)
    }
}
