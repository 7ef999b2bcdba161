/*
 * Returns a no-argument callback that resumes timeshift on the given LiveViewModel instance.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

/** Bound reference to [LiveViewModel.resumeTimeshift]. */
internal fun resumeTimeshiftAction(liveVm: LiveViewModel): () -> Unit {
    return liveVm::resumeTimeshift
}
