/*
 * Wraps the live view model as an Int callback that zaps to a number.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

class ZapFunction(private val liveVm: LiveViewModel) : (Int) -> Unit {
    override fun invoke(number: Int) {
        liveVm.zap(number)
    }
}
