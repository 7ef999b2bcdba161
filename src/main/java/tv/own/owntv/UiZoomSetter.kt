/*
 * Function object that forwards each zoom value to the view model's setUiZoom.
 */
package tv.own.owntv

import tv.own.owntv.features.shell.ShellViewModel

internal class UiZoomSetter(
    private val viewModel: ShellViewModel,
) : (Int) -> Unit {
    override fun invoke(zoom: Int) = viewModel.setUiZoom(zoom)
}
