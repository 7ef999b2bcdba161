/*
 * Binds a LiveViewModel into a () -> Unit value whose invocation calls its forwardLive.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel

private class ForwardLiveFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(0, liveVm, LiveViewModel::class.java, "forwardLive", "forwardLive()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as LiveViewModel).forwardLive()
    }
}
