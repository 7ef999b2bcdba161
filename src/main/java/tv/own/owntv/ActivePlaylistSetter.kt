/*
 * Callback that passes a playlist id unchanged to the view model's setActivePlaylist.
 */
package tv.own.owntv

import tv.own.owntv.features.shell.ShellViewModel

internal class ActivePlaylistSetter(
    private val viewModel: ShellViewModel,
) : (Long) -> Unit {
    override fun invoke(playlistId: Long) = viewModel.setActivePlaylist(playlistId)
}
