/*
 * Draws one startup-channel row: radio mark, number and name in a horizontal, vertically centred
 * row. It needs a BoxScope receiver, so it is called from a Box's content, and the caller supplies
 * focus and selection.
 */
package tv.own.owntv.features.shell.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.features.settings.StageRadio
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
private fun BoxScope.StartupChannelRow(
    focused: Boolean,
    isSelected: Boolean,
    channel: ChannelEntity,
) {
    Row(
        Modifier.padding(horizontal = 14.mpx),
        horizontalArrangement = Arrangement.spacedBy(12.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StageRadio(isSelected)
        // A channel without a number shows an empty string but keeps the fixed 54-unit column, so
        // names stay aligned.
        Text(channel.number?.toString() ?: "", Modifier.width(54.mpx), color = StageColors.dim, overflow = TextOverflow.Ellipsis, maxLines = 1, style = stageText(16, 700))
        // The name is bright when selected or focused, otherwise muted.
        Text(channel.name, color = if (isSelected || focused) StageColors.text else StageColors.muted, overflow = TextOverflow.Ellipsis, maxLines = 1, style = stageText(18, 600))
    }
}
