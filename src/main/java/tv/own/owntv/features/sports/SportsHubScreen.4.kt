/*
 * Builds two lazy-list item bodies for the sports hub. One is an empty-state message chosen from
 * the board's failing sources and today's items. The other lays out items currently airing on
 * channels in rows of three. Clicks go back through onPlayChannel with the item's first channel
 * and its full channel list.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

// Empty message: "unreachable" when some sources failed and nothing is on today.
@Composable
private fun LazyItemScope.emptyState(contentStart: Dp, state: State<SportsHubState>) {
    // Reading through the delegate makes this item recompose whenever the hub state changes.
    val s by state
    // Example: one failing source and no items today gives the unreachable text, while no failing
    // sources and no items gives the nothing-on text.
    val unreachable = s.board.failing.isNotEmpty() && s.board.today.isEmpty()
    Text(
        text = stringResource(
            if (unreachable) R.string.sports_empty_unreachable else R.string.sports_empty_nothing,
        ),
        style = stageText(22, 600),
        color = StageColors.muted,
        modifier = Modifier.padding(start = contentStart, top = 80.mpx),
    )
}

// Grid of items on channels now, three per row; short rows are padded with spacers.
@Composable
private fun LazyItemScope.channelsSection(
    contentStart: Dp,
    onNow: List<GuideSportItem>,
    now: Long,
    onPlayChannel: (ChannelDomain, List<ChannelDomain>) -> Unit,
) {
    Column {
        RowHeader(
            contentStart, stringResource(R.string.sports_on_channels_now),
            stringResource(R.string.panel_sports_guide_filtered),
        )
        // The start padding sits 18.mpx left of contentStart, and focusGroup treats the rows as
        // one focus group for traversal.
        Column(
            modifier = Modifier.padding(start = contentStart - 18.mpx, end = 40.mpx).focusGroup(),
        ) {
            // Seven items give rows of 3, 3 and 1, and an empty list gives no rows.
            onNow.chunked(3).forEach { rowItems ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(21.mpx),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The click lambda is remembered per item and callback, so it is rebuilt only
                    // when either changes.
                    rowItems.forEach { m ->
                        val onClick = remember(onPlayChannel, m) {
                            { onPlayChannel(m.channels.first(), m.channels) }
                        }
                        OnChannelsRow(m, now, Modifier.weight(1f), onClick = onClick)
                    }
                    // A row of one item gets two weighted spacers, so its tile keeps one third of
                    // the width like full rows.
                    repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
