/*
 * Supplies five reusable row icon slots for the navigation settings popup, each drawing one glyph
 * in the theme text color at a fixed 21 mpx size. None of them reads the focus flag, so each icon
 * looks the same when its row gains focus.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

internal object NavigationSettingsIcons {
  internal val styleIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    OwnTVIcon(OwnTVIcon.EXPAND, StageColors.text, Modifier.size(21.mpx))
  }
  
  internal val sizeIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    OwnTVIcon(OwnTVIcon.SORT, StageColors.text, Modifier.size(21.mpx))
  }
  
  /**
   * Draws the same expand glyph as the first slot but is a separate value, so editing one leaves
   * the other unchanged.
   */
  internal val lengthIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    OwnTVIcon(OwnTVIcon.EXPAND, StageColors.text, Modifier.size(21.mpx))
  }
  
  internal val hideAfterIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    OwnTVIcon(OwnTVIcon.GRID, StageColors.text, Modifier.size(21.mpx))
  }
  
  internal val clockIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    OwnTVIcon(OwnTVIcon.CLOCK, StageColors.text, Modifier.size(21.mpx))
  }
}
