/*
 * Wraps a LiveViewModel as an (Int) -> Unit callable that forwards its argument to scrubLive.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel

private class ScrubLiveFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(1, liveVm, LiveViewModel::class.java, "scrubLive", "scrubLive(I)V", 0),
    (Int) -> Any? {
    override fun invoke(seconds: Int) {
        (receiver as LiveViewModel).scrubLive(seconds)
    }
}
