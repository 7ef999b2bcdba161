/*
 * Wraps the shell view model as a plain function value that forwards each chosen section to
 * selectSection.
 */
package tv.own.owntv

import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.features.shell.ShellViewModel

internal class ShellSectionSelector(
    private val viewModel: ShellViewModel,
) : (MainSection) -> Unit {
    override fun invoke(section: MainSection) = viewModel.selectSection(section)
}
