/*
 * Supplies three reusable popup-row icon slots for the account screen, drawn through
 * StagePopupIcon without a color argument, so its default tint applies.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon

internal object `ComposableSingletons$OpenSubtitlesAccountScreenKt` {
  internal val `lambda$1240732611`: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.SHARE)
  }
  
  internal val `lambda$_150335622`: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.PERSON)
  }
  
  /**
   * Draws the same share glyph as the first slot as a separate value, and like the others ignores
   * focus.
   */
  internal val `lambda$_981310455`: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.SHARE)
  }
}
