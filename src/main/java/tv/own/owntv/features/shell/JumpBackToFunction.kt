/*
 * Binds a LiveViewModel into an (Int) -> Unit callable, and each call runs jumpBackTo with its
 * argument.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel

private class JumpBackToFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(1, liveVm, LiveViewModel::class.java, "jumpBackTo", "jumpBackTo(I)V", 0),
    (Int) -> Any? {
    override fun invoke(minutes: Int) {
        (receiver as LiveViewModel).jumpBackTo(minutes)
    }
}
