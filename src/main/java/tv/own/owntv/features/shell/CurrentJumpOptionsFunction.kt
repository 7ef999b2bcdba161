/*
 * Packs a LiveViewModel's currentJumpOptions into a () -> List<Int> callable that returns the list
 * from the view model.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel

private class CurrentJumpOptionsFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(0, liveVm, LiveViewModel::class.java, "currentJumpOptions", "currentJumpOptions()Ljava/util/List;", 0),
    () -> Any? {
    /**
     * Each call asks the view model again, so callers always see its current options.
     */
    override fun invoke(): List<Int> = (receiver as LiveViewModel).currentJumpOptions()
}
