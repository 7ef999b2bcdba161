/*
 * Gives callers a () -> Int function that reads currentCatchupWindowSec from the bound
 * LiveViewModel on every call.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel

private class CurrentCatchupWindowSecFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(0, liveVm, LiveViewModel::class.java, "currentCatchupWindowSec", "currentCatchupWindowSec()I", 0),
    () -> Any? {
    override fun invoke(): Int = (receiver as LiveViewModel).currentCatchupWindowSec()
}
