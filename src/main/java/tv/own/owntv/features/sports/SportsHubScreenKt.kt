/*
 * Holds the state helpers and the match filter behind the sports hub screen. Each piece of screen
 * state lives in a Compose MutableState, and the getter/setter pairs read or replace its whole
 * value, so every change arrives as a new object. The chip and league toggles build new immutable
 * sets from the current selection. passes combines that selection with the followed leagues and
 * followed-team keys to decide whether a match is shown. The focus helpers keep one requester per
 * card and treat a failed focus request as false.
 */
package tv.own.owntv.features.sports

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.Sport

internal fun hubStateOf(state: State<SportsHubState>): SportsHubState = state.value

// One focus requester per card key, created on first use.
internal fun focusOf(cardFocus: HashMap<String, FocusRequester>, key: String): FocusRequester =
    cardFocus.getOrPut(key) { FocusRequester() }

internal fun chipsOf(chips: MutableState<Set<HubChip>>): Set<HubChip> = chips.value

private fun setChips(chips: MutableState<Set<HubChip>>, set: Set<HubChip>) {
    chips.value = set
}

private fun leaguesOf(leagues: MutableState<Set<String>>): Set<String> = leagues.value

private fun setLeagues(leagues: MutableState<Set<String>>, set: Set<String>) {
    leagues.value = set
}

private fun showAllSportsOf(showAllSports: MutableState<Boolean>): Boolean = showAllSports.value

private fun setShowAllSports(showAllSports: MutableState<Boolean>, show: Boolean) {
    showAllSports.value = show
}

private fun menuForOf(menuFor: MutableState<Match?>): Match? = menuFor.value

/**
 * Passing null clears the menu target.
 */
internal fun setMenuFor(menuFor: MutableState<Match?>, match: Match?) {
    menuFor.value = match
}

private fun menuChannelsOf(menuChannels: MutableState<List<WatchOption>>): List<WatchOption> = menuChannels.value

private fun setMenuChannels(menuChannels: MutableState<List<WatchOption>>, list: List<WatchOption>) {
    menuChannels.value = list
}

// A match is "mine" when any of its competitors is a followed team.
private fun isMine(match: Match, myTeamKeys: Set<String>): Boolean =
    match.competitors.any { competitor ->
        FollowedTeam(match.sport, competitor.team.id, competitor.team.name).key in myTeamKeys
    }

/**
 * A chip that is already present is removed, otherwise it is added; the whole set is replaced
 * rather than changed in place, so the state change is seen.
 */
internal fun toggle(chips: MutableState<Set<HubChip>>, chip: HubChip) {
    setChips(
        chips,
        if (chipsOf(chips).contains(chip)) chipsOf(chips) - chip else chipsOf(chips) + chip,
    )
}

/**
 * The new set is built from activeLeagues, not from leagues.value, so activeLeagues has to match
 * the current state or other selections come back or get lost.
 */
internal fun toggleLeague(activeLeagues: HashSet<String>, leagues: MutableState<Set<String>>, key: String) {
    setLeagues(
        leagues,
        if (activeLeagues.contains(key)) activeLeagues - key else activeLeagues + key,
    )
}

// Followed leagues only; with no chips everything passes. A sport chip passes when no league of
// that sport is active or the match's feed is one of them; the My Teams chip passes own teams.
private fun passes(
    match: Match,
    config: SportsConfig,
    chosenSports: Set<Sport>,
    activeLeagues: HashSet<String>,
    chips: MutableState<Set<HubChip>>,
    sportLeagues: List<League>,
    myTeamKeys: Set<String>,
): Boolean {
    if (!config.followedLeagues().contains(match.feed)) return false
    if (chipsOf(chips).isEmpty()) return true
    val bySport = if (match.sport in chosenSports) {
        // Keeps only the active leagues of this match's sport, so a league chosen for another
        // sport never hides this match. For example, with {a, b} active and only b in this sport,
        // {b} is left and only matches whose feed is b pass.
        val leaguesOfSport = activeLeagues.filterTo(HashSet()) { key ->
            sportLeagues.any { league -> league.key == key && league.sport == match.sport }
        }
        leaguesOfSport.isEmpty() || leaguesOfSport.contains(match.feed)
    } else {
        false
    }
    // && binds tighter than ||, so a match passes on its sport alone, or when My Teams is selected
    // and one of its competitors is followed.
    return bySport || HubChip.MyTeams in chipsOf(chips) && isMine(match, myTeamKeys)
}

private fun entryOf(entry: State<FocusRequester>): FocusRequester = entry.value

// Requesting focus can throw while the target isn't attached yet; that counts as not focused.
private fun DisposableEffectScope.requestEntryFocus(entry: State<FocusRequester>): Boolean =
    runCatching { entryOf(entry).requestFocus() }.getOrDefault(false)
