/*
 * Binds a LiveViewModel into a no-argument callable that calls its toggleForceMpv.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel

private class ToggleForceMpvFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(0, liveVm, LiveViewModel::class.java, "toggleForceMpv", "toggleForceMpv()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as LiveViewModel).toggleForceMpv()
    }
}
