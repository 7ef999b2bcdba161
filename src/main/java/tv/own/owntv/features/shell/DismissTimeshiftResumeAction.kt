/*
 * Returns a no-argument callback that dismisses the timeshift resume on the given LiveViewModel
 * instance.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

/** Bound reference to [LiveViewModel.dismissTimeshiftResume]. */
internal fun dismissTimeshiftResumeAction(liveVm: LiveViewModel): () -> Unit {
    return liveVm::dismissTimeshiftResume
}
