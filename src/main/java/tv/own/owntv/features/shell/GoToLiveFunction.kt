/*
 * Gives callers a no-argument function that runs goToLive on the LiveViewModel captured at
 * construction.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel

private class GoToLiveFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(0, liveVm, LiveViewModel::class.java, "goToLive", "goToLive()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as LiveViewModel).goToLive()
    }
}
