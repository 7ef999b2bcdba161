/*
 * Shows one full-width row per given subtitle, each with a trash icon and its label, and passes
 * the clicked subtitle to onDelete; the popup does not change the list itself. The first row
 * carries a focus requester, so focus lands on it when the popup opens and again whenever the
 * list's size changes.
 */
package tv.own.owntv.features.subtitles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.tv.material3.Text
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** Lists an item's downloaded subtitle files; choosing one deletes it. */
@Composable
fun SubtitleDeletePopup(
    dialogTitle: String,
    subs: List<LinkedSubtitle>,
    onDelete: (LinkedSubtitle) -> Unit,
    onDismiss: () -> Unit,
) {
    // Attached only to the row at index 0, so with an empty list no row holds it.
    val first = remember { FocusRequester() }
    StagePopup(onDismiss, title = dialogTitle) {
        Column(verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            subs.forEachIndexed { index, sub ->
                StageSurface(
                    onClick = { onDelete(sub) },
                    radius = 14.mpx,
                    modifier = Modifier.fillMaxWidth().height(56.mpx).then(if (index == 0) Modifier.focusRequester(first) else Modifier),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Row(Modifier.padding(horizontal = 16.mpx), horizontalArrangement = Arrangement.spacedBy(14.mpx), verticalAlignment = Alignment.CenterVertically) {
                        OwnTVIcon(OwnTVIcon.TRASH, LocalContentColor.current, Modifier.size(22.mpx))
                        Text(sub.label, style = stageText(18, 600))
                    }
                }
            }
        }
    }
    // Keyed on the list size, so focus returns to the first row each time the count changes, for
    // example when a deletion takes 3 rows down to 2. runCatching absorbs the exception
    // requestFocus throws when no row owns the requester, as happens with an empty list.
    LaunchedEffect(subs.size) { runCatching { first.requestFocus() } }
}
