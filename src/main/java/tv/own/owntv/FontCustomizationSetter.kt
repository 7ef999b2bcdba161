/*
 * Function object that hands each font customization to the shell view model, so callers need only
 * a plain callback.
 */
package tv.own.owntv

import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.features.shell.ShellViewModel

internal class FontCustomizationSetter(
    private val viewModel: ShellViewModel,
) : (FontCustomization) -> Unit {
    override fun invoke(customization: FontCustomization) =
        viewModel.setFontCustomization(customization)
}
