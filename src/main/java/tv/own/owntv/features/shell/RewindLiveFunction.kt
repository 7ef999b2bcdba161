/*
 * Wraps a LiveViewModel as a no-argument callable, and each call runs the bound view model's
 * rewindLive.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel

private class RewindLiveFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(0, liveVm, LiveViewModel::class.java, "rewindLive", "rewindLive()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as LiveViewModel).rewindLive()
    }
}
