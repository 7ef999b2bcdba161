/*
 * Supplies one reusable popup-row icon slot that draws the share glyph through StagePopupIcon; it
 * ignores the focus flag it receives.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

internal object MetadataSettingsIcons {
  internal val addressIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.SHARE)
  }
}
