/*
 * No-argument callback that asks the shell view model to clear the custom avatar.
 */
package tv.own.owntv

import tv.own.owntv.features.shell.ShellViewModel

internal class CustomAvatarClearer(
    private val viewModel: ShellViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearCustomAvatar()
}
