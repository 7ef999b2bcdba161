/*
 * Supplies two reusable popup-row icon slots: a refresh glyph and a trash glyph tinted with the
 * danger color, both drawn through StagePopupIcon.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon
import tv.own.owntv.ui.theme.StageColors

/**
 * Both slots receive the row's focus flag but never read it, so their icons look the same whether
 * or not the row is focused.
 */
internal object ManageSourcesIcons {
  // Refresh option glyph
  internal val refreshIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.REFRESH)
  }
  
  // Delete option glyph, tinted with the danger color
  internal val deleteIcon: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.TRASH, StageColors.danger)
  }
}
