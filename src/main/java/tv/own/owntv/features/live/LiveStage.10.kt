/*
 * Builds the lambda that a surface calls to draw one live-category row, with the focus state
 * passed in so one lambda draws both focused and unfocused looks. The accent gives the colors.
 * When focused, every part uses onAccent. Otherwise each part falls back to its own muted, dim or
 * selected color. The icon, tags, count and mark are drawn only when the entry has them.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.formatCount
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.stage.shownColor
import tv.own.owntv.ui.theme.StageAccent
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.stageTone

// Surface content of a LiveColumnItem row: icon, label with tags, count and playlist mark.
private fun liveColumnItemContent(
    a: StageAccent,
    entry: LiveCategoryEntry,
    selected: Boolean,
): @Composable BoxScope.(focused: Boolean) -> Unit = { focused ->
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.mpx, vertical = 7.mpx),
        horizontalArrangement = Arrangement.spacedBy(12.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A focused row draws all of its content in the accent's on-color.
        val tint: Color? = if (focused) a.onAccent else null
        // A null icon adds no child, so spacedBy leaves no empty gap before the label.
        entry.icon?.let { icon ->
            OwnTVIcon(icon, tint ?: StageColors.muted, Modifier.size(20.mpx))
        }
        // weight(1f) gives the label column all width left over by the icon, count and mark, so
        // long labels wrap and ellipsize instead of pushing the count out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.mpx),
        ) {
            // Color priority runs focus tint first, then the accent when selected, then the toned
            // default.
            Text(
                entry.label,
                color = tint
                    ?: if (selected) a.accent else stageTone(Color(0xFFCDD7D3), StageColors.itemText),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = stageText(18.5f, 600),
            )
            // A null name or an empty tag list gives no tag row at all.
            val tags = entry.name?.tags ?: emptyList()
            if (tags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.mpx)) {
                    // Every tag gets the same tint, which is null unless the row is focused.
                    tags.forEach { StageTag(it, tint) }
                }
            }
        }
        entry.count?.let { count ->
            Text(
                formatCount(count),
                color = tint ?: StageColors.dim,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = stageText(15, 700),
            )
        }
        // RoundedCornerShape(50) rounds corners by 50 percent, so the 7-unit square draws as a
        // circle.
        entry.mark?.let { mark ->
            Box(Modifier.size(7.mpx).background(mark.shownColor, RoundedCornerShape(50)))
        }
    }
}
