/*
 * Builds the sports hub as lazy-list items in a fixed order: title block, sport chips, an optional
 * league picker, a status note, then the live, on-now and upcoming match sections. The caller
 * passes in match lists that are already split, along with shared mutable chip, league, menu and
 * focus state. Each section reads or writes that same state, so a filter chosen in one row affects
 * what the others show. Match sections are added only when their list has entries, and every item
 * has a fixed key.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * An extension on LazyListScope, so it can only be called inside a lazy list builder such as
 * LazyColumn's content lambda.
 */
private fun LazyListScope.sportsHubContent(
    sportLeagues: List<Pair<String, List<League>>>,
    live: List<Match>, soon: List<Match>, onNow: List<Match>,
    config: SportsConfig, contentStart: Dp, today: List<Match>, chosenSports: Set<String>,
    activeLeagues: HashSet<Pair<String,String>>, chips: MutableState<Chips>, myTeamKeys: Set<Pair<String,String>>,
    state: State<SportsHubState>, followedSports: List<String>, showAllSports: MutableState<Boolean>,
    vm: SportsViewModel, chipFocus: FocusRequester, leagues: MutableState<Leagues>, now: Long,
    onOpenMatch: (String) -> Unit, cardFocus: HashMap<String, FocusRequester>,
    featuredFocus: FocusRequester, menuFor: MutableState<String?>,
    onPlayChannel: (Int, Long) -> Unit,
) {
item(key = "head") {
    Column(Modifier.padding(start = contentStart, end = 360.mpx)) {
        Text(stringResource(R.string.sports_title), style = stageText(48, 800), color = StageColors.text,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.height(9.mpx))
        // The subtitle uses today's matches run through passes with the current chip, league,
        // sport and team state, not the live, soon or onNow lists.
        val shown = today.filter { passes(it, config, chosenSports, activeLeagues, chips, sportLeagues, myTeamKeys) }
        HubSubtitle(shown)
        // The paused warning depends only on the board's flag and appears below the subtitle when
        // that flag is set.
        if (state.value.board.paused) {
            Spacer(Modifier.height(6.mpx))
            Text(stringResource(R.string.sports_paused), style = stageText(18, 600), color = StageColors.warn,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
// Sport chips
item(key = "chips") { chipsRow(followedSports, contentStart, showAllSports, vm, chipFocus, chips, leagues) }

// League row — only when there is more than one league to pick from
if (sportLeagues.size > 1) {
    // focusRestorer sends focus back to the last focused league entry when the user re-enters this
    // row.
    item(key = "leagues") {
        LazyRow(
            Modifier.padding(top = 12.mpx).focusRestorer().focusGroup(),
            contentPadding = PaddingValues(start = contentStart, end = 64.mpx),
            horizontalArrangement = Arrangement.spacedBy(12.mpx),
        ) { leagueRow(sportLeagues, activeLeagues, leagues) }
    }
}

// Status line when no match sections are shown
val nothingShown = live.isEmpty() && soon.isEmpty() && onNow.isEmpty()
// Only the first matching branch runs. If no leagues are followed, that note wins even when all
// lists are empty. The empty row is held back while a rebuild is in progress. If any list has
// matches, neither note is added.
when {
    config.followedLeagues().isEmpty() -> item(key = "none") {
        NothingFollowedNote(Modifier.padding(start = contentStart, top = 80.mpx, end = 360.mpx))
    }
    nothingShown && !state.value.rebuilding -> item(key = "empty") { emptyRow(contentStart, state) }
}

if (live.isNotEmpty()) {
    item(key = "live") {
        Column {
            RowHeader(contentStart, stringResource(R.string.sports_live_now), null, true)
            LazyRow(
                Modifier.focusRestorer().focusGroup(),
                contentPadding = PaddingValues(start = contentStart, end = 64.mpx, top = 6.mpx, bottom = 6.mpx),
                horizontalArrangement = Arrangement.spacedBy(18.mpx),
            ) {
                // Each card is keyed by the match key, so a card keeps its state and focus when
                // the live list reorders. Two matches sharing a key would make LazyRow throw.
                itemsIndexed(live, key = { _, m -> m.key }) { index, m ->
                    liveMatchItem(index, m, config, now, onOpenMatch, featuredFocus, menuFor, cardFocus)
                }
            }
        }
    }
}

if (onNow.isNotEmpty()) {
    // The whole on-now section is one list item, and nowMatchItem lays out its own row of matches.
    item(key = "onNow") { nowMatchItem(contentStart, onNow, now, onPlayChannel) }
}

if (soon.isNotEmpty()) {
    // The upcoming section is also one item, and it gets chips, leagues and menuFor so its cards
    // can share the hub's filter and menu state.
    item(key = "soon") { soonMatchItem(contentStart, soon, config, now, state, onOpenMatch, cardFocus, chips, leagues, menuFor) }
}

}
