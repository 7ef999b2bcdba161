/*
 * Builds two private pieces of the sports hub screen: the note shown when nothing is followed, and
 * the header placed above each row. Both size their text with stageText in mpx units and take
 * their colors from StageColors, so the screen's typography is set entirely by those theme
 * helpers.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

// Empty-state note shown when nothing is followed: headline, hint and load-time warning.
@Composable
private fun NothingFollowedNote(modifier: Modifier) {
    // The caller's modifier goes straight to the Column, so the caller decides placement and size.
    // The lines sit 12.mpx apart and align to the left.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.mpx),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.sports_empty_nothing_followed),
            style = stageText(30, 800),
            color = StageColors.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Text(
            text = stringResource(R.string.sports_empty_choose_in),
            style = stageText(22, 600),
            color = StageColors.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // The three lines step down in size, weight and color (30/800 text, 22/600 body, 19/400
        // muted). Each is capped at two lines with an ellipsis.
        Text(
            text = stringResource(R.string.sports_load_time_warning),
            style = stageText(19, 400),
            color = StageColors.muted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

// Marker row label. [live] swaps in the LIVE emblem ahead of the title.
@Composable
private fun RowHeader(start: Dp, title: String, hint: String?, live: Boolean = false) {
    // The caller supplies the start padding, so headers can line up with the content of their row.
    Row(
        modifier = Modifier.padding(start = start, top = 27.mpx, bottom = 10.mpx),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(15.mpx)
    ) {
        if (live) {
            LiveMark(stringResource(R.string.player_live), 18f)
        }
        // The title is kept to one line with an ellipsis, so a long title never pushes the row
        // taller.
        Text(
            text = title,
            style = stageText(25.5f, 800),
            color = StageColors.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // A null hint leaves out the Text entirely. Because spacedBy only adds space between
        // children that exist, no trailing 15.mpx gap is left behind.
        if (hint != null) {
            Text(
                text = hint,
                style = stageText(18, 400),
                color = StageColors.muted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
