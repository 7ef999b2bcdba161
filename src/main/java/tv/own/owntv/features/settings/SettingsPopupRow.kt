/*
 * Draws one clickable row of a settings popup on a StageSurface 60 mpx high with 16 mpx corners.
 * The surface's focused flag goes to the leading slot and, through secondaryColor, to the value
 * text, so both can follow focus while the title keeps one style. The caller supplies the click
 * and the text; the row holds no state.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.secondaryColor
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** A row of a settings popup: the [leading] glyph slot, [title] and an optional [value] at the end. */
@Composable
internal fun SettingsPopupRow(
    title: String,
    onClick: () -> Unit,
    leading: @Composable RowScope.(isFocused: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    value: String? = null,
) {
    StageSurface(onClick = onClick, radius = 16.mpx, modifier = modifier.fillMaxWidth().height(60.mpx),
        contentAlignment = Alignment.CenterStart) { focused ->
        Row(Modifier.padding(horizontal = 16.mpx), horizontalArrangement = Arrangement.spacedBy(14.mpx),
            verticalAlignment = Alignment.CenterVertically) {
            // Runs in RowScope with the focus flag, so an icon slot may restyle itself on focus.
            leading(focused)
            // weight(1f) lets the title take the remaining width and end in an ellipsis, so a long
            // title never pushes the value off the row.
            Text(title, Modifier.weight(1f), style = stageText(19, 600), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null value draws nothing and leaves the title the full width.
            if (value != null) Text(value, color = secondaryColor(focused), style = stageText(16, 700), maxLines = 1)
        }
    }
}
