/*
 * Supplies three reusable popup-row icon slots for the account screen, drawn through
 * StagePopupIcon without a color argument, so its default tint applies.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

internal object OpenSubtitlesAccountIcons {
  internal val addressIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.SHARE)
  }
  
  internal val accountIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.PERSON)
  }
  
  /**
   * Draws the same share glyph as the first slot as a separate value, and like the others ignores
   * focus.
   */
  internal val signOutIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.SHARE)
  }
}
