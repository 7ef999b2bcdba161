/*
 * Exposes a LiveViewModel's timeshiftGaps as a no-argument function that returns the view model's
 * list of LongRange values.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.ranges.LongRange
import tv.own.owntv.features.live.LiveViewModel

private class TimeshiftGapsFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(0, liveVm, LiveViewModel::class.java, "timeshiftGaps", "timeshiftGaps()Ljava/util/List;", 0),
    () -> Any? {
    override fun invoke(): List<LongRange> = (receiver as LiveViewModel).timeshiftGaps()
}
