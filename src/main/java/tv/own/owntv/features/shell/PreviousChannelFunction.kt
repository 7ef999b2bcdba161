/*
 * Wraps a LiveViewModel as a no-argument callable whose invocation calls its previousChannel.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel

private class PreviousChannelFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(0, liveVm, LiveViewModel::class.java, "previousChannel", "previousChannel()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as LiveViewModel).previousChannel()
    }
}
