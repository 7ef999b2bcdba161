/*
 * Renders parts of a sports card for the TV stage UI: a footer with a hairline divider, the venue
 * and one status marker, and a focusable row naming the first channel that carries a sports item.
 * Both use mpx sizes and StageColors, and the row takes its styling from the focus flag that
 * StageRow passes to its content.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * The divider is a 1-mpx box of white at 7% alpha, followed by a 12-mpx gap before the venue row.
 */
@Composable
private fun CardFooter(
    venue: String?,
    reminded: Boolean,
    followed: Boolean
) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.mpx)
            .background(Color.White.copy(alpha = 0.07f))
    )
    Spacer(Modifier.height(12.mpx))
    Row(horizontalArrangement = Arrangement.spacedBy(8.mpx), verticalAlignment = Alignment.CenterVertically) {
        // A null venue becomes empty text, so the row keeps the same layout, and weight(1f) gives
        // the venue all spare width with an ellipsis so the marker keeps its size at the right
        // end.
        Text(
            venue ?: "",
            modifier = Modifier.weight(1f),
            color = StageColors.muted,
            style = 16.stageText(500),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // A reminder outranks following: when both are true only the tag shows, and when neither
        // is true the row holds just the venue.
        when {
            reminded -> StageTag(stringResource(R.string.sports_reminder_set))
            followed -> OwnTVIcon(OwnTVIcon.STAR, Color(0xFFE7C56A), Modifier.size(20.mpx))
        }
    }
}

@Composable
private fun OnChannelsRow(item: GuideSportItem, now: Long, modifier: Modifier, onClick: () -> Unit) {
    // first() throws on an empty list, so callers must pass an item with at least one channel.
    val ch = item.channels.first()
    LocalConfiguration.current.locales[0]
    // The focused flag sets both the 8% white highlight behind the row and the brighter text
    // colour; when unfocused the background is fully transparent.
    StageRow(onClick, 96.mpx, modifier, 18.mpx) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .height(96.mpx)
                .background(Color.White.copy(alpha = if (focused) 0.08f else 0f), RoundedCornerShape(10.mpx))
                .padding(horizontal = 14.mpx, vertical = 10.mpx),
            horizontalArrangement = Arrangement.spacedBy(14.mpx),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.mpx)) {
                Text(
                    ch.name,
                    style = 17.stageText(600),
                    color = if (focused) StageColors.text else StageColors.textDim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
