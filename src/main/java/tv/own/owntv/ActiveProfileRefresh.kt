/*
 * Runs the shell view model's auto-refresh check, passing true, only when the active profile id is
 * non-null and zero or more.
 */
package tv.own.owntv

import androidx.compose.runtime.State

import tv.own.owntv.features.shell.ShellViewModel

internal fun MainActivity.refreshIfProfileActive(
    viewModel: ShellViewModel,
    activeProfileId: State<Long?>,
) {
    // Without an active profile there is nothing to refresh.
    if ((activeProfileId.value ?: -1L) < 0L) return
    viewModel.checkAutoRefresh(true)
}
