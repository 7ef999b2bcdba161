/*
 * Two composable chip rows let the sports hub filter its content: one by chips such as my teams or
 * followed sports, one by league. Neither row holds state of its own. Each reads and writes
 * MutableState objects passed in by the caller, so selections survive recomposition and are shared
 * with whatever renders the filtered results. The hub row changes state through helper calls, and
 * its refresh chip calls the view model's rebuild.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.res.stringResource
import java.util.Locale
import tv.own.owntv.R
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.mpx

// Chip row: "All", my teams, followed sports (first 8 until expanded), "+N" and refresh.
@Composable
private fun SportsHubRow(
    followedSports: List<Sport>,
    chipsState: MutableState<Set<HubChip>>,
    leaguesState: MutableState<Set<String>>,
    showAllSportsState: MutableState<Boolean>,
    vm: SportsViewModel,
    chipFocus: FocusRequester,
    contentStart: androidx.compose.ui.unit.Dp,
) {
    // With 11 followed sports and the row collapsed, only the first 8 chips show and a "+3" chip
    // follows them.
    val shownSports = if (showAllSports(showAllSportsState)) followedSports else followedSports.take(8)
    // focusRestorer sends focus back to the last focused chip when the row is re-entered, and the
    // Cancel on up stops D-pad focus from leaving the row upward.
    LazyRow(
        modifier = Modifier
            .padding(top = 24.mpx)
            .focusRestorer()
            .focusProperties { up = FocusRequester.Cancel }
            .focusGroup(),
        contentPadding = PaddingValues(start = contentStart, end = 64.mpx),
        horizontalArrangement = Arrangement.spacedBy(12.mpx),
    ) {
        // This chip is lit only when no hub chip is selected. Clicking it clears the league filter
        // as well, so no hidden league selection outlives a reset. It carries chipFocus so the
        // caller can move focus here.
        item {
            SportsChip(
                text = stringResource(R.string.content_epg_all),
                on = chipsOf(chipsState).isEmpty(),
                modifier = Modifier.focusRequester(chipFocus),
                onClick = { setChips(chipsState, emptySet()); setLeagues(leaguesState, emptySet()) },
            )
        }
        item {
            SportsChip(
                text = stringResource(R.string.sports_my_teams),
                on = HubChip.MyTeams in chipsOf(chipsState),
                icon = OwnTVIcon.STAR,
                onClick = { toggleChip(chipsState, HubChip.MyTeams) },
            )
        }
        // Keys are sport names, so two followed sports with the same name would give LazyRow
        // duplicate keys, which Compose rejects at runtime.
        items(shownSports, key = { it.name }) { s ->
            val chip = HubChip.BySport(s)
            SportsChip(text = s.upper(), on = chip in chipsOf(chipsState), onClick = { toggleChip(chipsState, chip) })
        }
        // Clicking this chip expands the row to every followed sport, after which this chip is no
        // longer emitted.
        if (!showAllSports(showAllSportsState) && followedSports.size > 8) {
            item {
                SportsChip(
                    text = "+${followedSports.size - 8}",
                    on = false, dim = true,
                    onClick = { setShowAllSports(showAllSportsState, true) },
                )
            }
        }
        item {
            // Icon-only chip that rebuilds the hub.
            SportsChip(
                text = "", on = false,
                icon = OwnTVIcon.REFRESH,
                onClick = { vm.rebuild() },
            )
        }
    }
}

// League filter chips: "All" followed by one chip per league.
@Composable
private fun SportsLeagueRow(
    activeLeagues: HashSet<String>,
    sportLeagues: List<League>,
    leaguesState: MutableState<Set<String>>,
    contentStart: androidx.compose.ui.unit.Dp,
) {
    LazyRow(
        modifier = Modifier.padding(top = 16.mpx),
        contentPadding = PaddingValues(start = contentStart, end = 64.mpx),
        horizontalArrangement = Arrangement.spacedBy(10.mpx),
    ) {
        item {
            SportsChip(
                text = stringResource(R.string.content_epg_all),
                on = activeLeagues.isEmpty(),
                onClick = { setLeagues(leaguesState, emptySet()) },
            )
        }
        // League keys must be unique within sportLeagues for the same LazyRow key rule.
        items(sportLeagues, key = { it.key }) { l ->
            val key = l.key
            SportsChip(
                text = (l.abbr ?: l.name).uppercase(Locale.getDefault()),
                on = key in activeLeagues,
                onClick = {
                    leaguesState.value = if (key in activeLeagues) activeLeagues - key else activeLeagues + key
                },
            )
        }
    }
}
