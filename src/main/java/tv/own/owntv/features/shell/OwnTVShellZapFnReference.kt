/*
 * Wraps LiveViewModel.zap as a function value that takes an Int offset and returns Unit.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

internal class OwnTVShellZapFnReference(private val viewModel: LiveViewModel) : Function1<Int, Unit> {
    override fun invoke(offset: Int) {
        viewModel.zap(offset)
    }
}
