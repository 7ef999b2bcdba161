/*
 * Function object that passes each avatar number straight to the view model's setAvatar.
 */
package tv.own.owntv

import tv.own.owntv.features.shell.ShellViewModel

internal class AvatarSetter(
    private val viewModel: ShellViewModel,
) : (Int) -> Unit {
    override fun invoke(avatar: Int) = viewModel.setAvatar(avatar)
}
