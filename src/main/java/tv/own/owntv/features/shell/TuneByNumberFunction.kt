/*
 * Wraps a LiveViewModel's suspending tuneByNumber as a suspend (Int) -> DirectTuneResult callable.
 */
package tv.own.owntv.features.shell

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.player.DirectTuneResult

private class TuneByNumberFunction(
    liveVm: LiveViewModel,
) : FunctionReferenceImpl(2, liveVm, LiveViewModel::class.java, "tuneByNumber", "tuneByNumber(ILkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend (Int) -> Any? {
    /**
     * Suspends until tuneByNumber finishes, then hands back its DirectTuneResult unchanged.
     */
    override suspend fun invoke(number: Int): DirectTuneResult = (receiver as LiveViewModel).tuneByNumber(number)
}
