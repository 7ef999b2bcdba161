/*
 * Builds parts of the sports hub screen: a horizontal row of upcoming match cards, a one-line
 * summary of today's matches, and a helper that forwards a reminder request to the view model. The
 * card row gets its filter, menu and focus state from the caller as mutable holders. A long press
 * writes the pressed match into the shared menu state. Each card's focus requester lives in a
 * caller-owned map keyed by match key.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

@Composable
private fun LazyItemScope.startingSoonContent(
    contentStart: Dp,
    soon: List<Match>,
    config: SportsConfig?,
    now: Long,
    state: State<SportsUiState>,
    onOpenMatch: (Match) -> Unit,
    cardFocus: HashMap<String, FocusRequester>,
    chips: MutableState<Set<HubChip>>,
    leagues: MutableState<Set<String>>,
    menuFor: MutableState<Match?>,
) {
    val context = LocalContext.current
    Column {
        RowHeader(start = contentStart, title = stringResource(R.string.sports_starting_soon), hint = null)
        // Scroll the row back to its start whenever the chip or league filters change.
        val soonState = rememberLazyListState()
        // Reading the filter values here subscribes this composable to them. Using them as effect
        // keys makes any change cancel and restart the scroll effect.
        val chipsSel = chips.value
        val leaguesSel = leagues.value
        LaunchedEffect(chipsSel, leaguesSel) { soonState.scrollToItem(0) }
        LazyRow(
            modifier =
                Modifier.focusRestorer().focusGroup(),
            state = soonState,
            contentPadding = PaddingValues(start = contentStart, top = 6.mpx, end = 64.mpx, bottom = 6.mpx),
            horizontalArrangement = Arrangement.spacedBy(18.mpx),
        ) {
            // Match keys are the item keys, so a card keeps its state and focus as the list
            // changes. LazyRow rejects duplicate keys, so keys must be unique within soon.
            items(soon, key = { it.key }) { m ->
                SportsCard(
                    match = m,
                    tz = config?.tz,
                    allowSpoilers = config?.allowSpoilers ?: true,
                    nowEpochMs = now,
                    context = context,
                    uiState = state.value,
                    focusRequester = cardFocus.getOrPut(m.key) { FocusRequester() },
                    onClick = { onOpenMatch(m) },
                    onLongClick = { menuFor.value = m },
                )
            }
        }
    }
}

private fun remindAction(vm: SportsViewModel, m: Match, menuChannels: MutableState<List<WatchOption>>) {
    // Passes the channel list as it stands when the action runs, not as it was when the action was
    // created.
    vm.remind(m, menuChannels.value)
}

@Composable
private fun HubSubtitle(today: List<Match>) {
    val accent = stageAccent.accent
    val sep = stringResource(R.string.content_epg_bits_separator)
    val live = today.count { it.isLive }
    val todayLabel = stringResource(R.string.content_epg_today)
    // The count is passed twice: once to choose the plural form and once as the format argument.
    // With an empty today list, both the live and match counts are 0.
    val liveText = pluralStringResource(R.plurals.sports_hub_live, live, live)
    val matchesText = pluralStringResource(R.plurals.sports_hub_matches, today.size, today.size)
    val scores = stringResource(R.string.sports_scores_espn)
    val dim = StageColors.dim
    Text(
        // Today · live count · match count · score credit
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)) {
                append(todayLabel)
            }
            append(sep)
            append(liveText)
            append(sep)
            append(matchesText)
            append(sep)
            withStyle(SpanStyle(color = dim)) {
                append(scores)
            }
        },
        style = stageText(21, 400),
        color = StageColors.muted,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
