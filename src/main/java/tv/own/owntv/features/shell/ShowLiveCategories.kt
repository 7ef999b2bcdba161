/*
 * Suspend wrapper that forwards one call to the given Live view model.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

/**
 * Switches the Live view to its category list.
 */
internal suspend fun showLiveCategories(liveVm: LiveViewModel) {
    liveVm.showCategories()
}
