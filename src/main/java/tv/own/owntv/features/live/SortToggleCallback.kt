/*
 * Lets the view model's sort toggle be passed as a no-argument callback.
 */
package tv.own.owntv.features.live

/**
 * Binds [LiveViewModel.toggleSort] as a `() -> Unit` callback.
 */
internal class SortToggleCallback(private val receiver: LiveViewModel) : () -> Unit {
    override fun invoke() {
        receiver.toggleSort()
    }
}
