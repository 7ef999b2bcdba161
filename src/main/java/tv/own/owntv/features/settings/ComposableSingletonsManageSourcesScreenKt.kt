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
internal object `ComposableSingletons$ManageSourcesScreenKt` {
  // Refresh option glyph
  internal val `lambda$1878116115`: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.REFRESH)
  }
  
  // Delete option glyph, tinted with the danger color
  internal val `lambda$530152252`: @Composable (RowScope.(isFocused: Boolean) -> Unit) = { isFocused: Boolean ->
      
    StagePopupIcon(OwnTVIcon.TRASH, StageColors.danger)
  }
}
