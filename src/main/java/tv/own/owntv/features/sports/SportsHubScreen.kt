/*
 * Builds the sports hub screen from the view model's hub state, keeping on screen only what passes
 * the current chip and league selection. Each recomposition derives the live, upcoming and on-now
 * lists and hands them, with the selection and focus state, to leagueContent inside one
 * focus-grouped LazyColumn. The chip and league selections are loaded from SportsPlayback and
 * written back whenever they change. Focus moves through card requesters collected by match key,
 * through a restore loop for restoreKey, and through the entry lambda given to onEntryHook.
 * Setting menuFor loads channels for that match and shows FollowRemindMenu over the list.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.theme.mpx

/**
 * The sports hub: a scrolling list of live, upcoming and on-now sports with key hints
 * and, on a held card, the follow / remind menu.
 *
 * [onChildFocused] is called whenever focus is inside the hub.
 */
@Composable
fun SportsHubScreen(
    vm: SportsViewModel,
    onOpenMatch: (Match) -> Unit,
    onPlayChannel: (ChannelEntity, List<ChannelEntity>) -> Unit,
    onChildFocused: () -> Unit,
    onEntryHook: (((() -> Boolean) -> Unit))?,
    contentStart: Dp,
    modifier: Modifier = Modifier,
    /** Match key of the card to put focus back on; null = no restore. */
    restoreKey: String? = null,
) {
    // Every new hub value recomposes the screen, so all the lists below are derived again from it.
    val hub by vm.hub.collectAsStateWithLifecycle()
    // Focus requesters of the match cards, by match key.
    val cardFocus = remember { hashMapOf<String, FocusRequester>() }
    // Keyed on restoreKey, so the restore runs once per new key and not on every recomposition.
    LaunchedEffect(restoreKey) {
        val key = restoreKey ?: return@LaunchedEffect
        // Retry for up to 10 frames until the card can take focus.
        repeat(10) {
            // Waits one frame before each try, so cards composed by the lazy list have time to
            // attach their requesters.
            withFrameNanos {}
            // A request that throws counts as a miss and the loop tries again. After ten misses
            // the restore stops without moving focus.
            if (runCatching { focusOf(cardFocus, key).requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    // Chip and league selections start from the ones kept in SportsPlayback.
    val playback = koinInject<SportsPlayback>()
    // A stored value that is not a Set gives an empty selection. An empty chip set elsewhere
    // selects the events plane.
    val chips = remember { mutableStateOf((playback.hubChip as? Set<HubChip>) ?: emptySet()) }
    val leagues = remember { mutableStateOf((playback.hubLeague as? Set<String>) ?: emptySet()) }
    // Write the selection back so it outlives this screen.
    LaunchedEffect(chips.value, leagues.value) {
        // This also runs on first composition, which writes back the values that were just loaded.
        playback.hubChip = chips.value
        playback.hubLeague = leagues.value
    }
    // Unlike the chip and league states, this flag survives configuration changes through saved
    // state.
    val showAllSports = rememberSaveable { mutableStateOf(false) }
    // Match the follow / remind menu is open for, and the channels found for it.
    val menuFor = remember { mutableStateOf<Match?>(null) }
    val menuChannels = remember { mutableStateOf<List<WatchOption>>(emptyList()) }
    // Runs again each time the menu's match changes.
    LaunchedEffect(menuFor.value) {
        // Closing the menu sets menuFor to null, which resets the channels to an empty list.
        menuChannels.value = menuFor.value?.let { vm.channelsFound(it) }.orEmpty()
    }

    val config = hub.config
    // Keys of the followed teams.
    val teams = config.teams
    // Recomputed only when the teams list changes. It is used to sort live matches and to filter
    // by the My Teams chip.
    val myTeamKeys = remember(teams) { teams.map { it.key }.toSet() }
    // Sports picked in the chip rail, their followed leagues in rank order, and the
    // picked leagues among those.
    val chosenSports = chips.value.filterIsInstance<HubChip.One>().map { it.sport }.toSet()
    // League keys that SportsCatalog cannot resolve are dropped. Leagues are sorted by the rank
    // pair from rankOf, first element then second.
    val sportLeagues = config.followedLeagues()
        .mapNotNull(SportsCatalog::league)
        .filter { it.sport in chosenSports }
        .sortedWith(compareBy({ config.rankOf(it.sport, it.key).first }, { config.rankOf(it.sport, it.key).second }))
    // A picked league whose sport chip is no longer chosen falls out here but stays in
    // leagues.value. It comes back when that sport is chosen again.
    val activeLeagues = leagues.value.filter { k -> sportLeagues.any { it.key == k } }.toSet()
    // Read once per composition, so soon and onNow use the same instant, and they only change when
    // something recomposes. Soon reads hub.board.matches, not today, so it can include later days.
    // It is sorted before take(12), so the cut keeps the highest-ranked matches.
    val now = System.currentTimeMillis()
    // Today's matches (live or starting today), one per match key.
    val today = hub.board.today.values.flatten().distinctBy { it.key }
        .filter { it.isLive || isToday(it.startMs) }

    // Sorted by rank pair, then followed-team matches first (false sorts before true), then
    // earliest start. For example, two live matches with equal rank put the followed team's match
    // ahead even if it started later.
    val live = today.filter { it.isLive && passes(it, config, chosenSports, activeLeagues, chips, sportLeagues, myTeamKeys) }
        .sortedWith(compareBy(
            { config.rankOf(it.sport, it.feed).first }, { config.rankOf(it.sport, it.feed).second },
            { !it.isMine(myTeamKeys) }, { it.startMs }))

    // Upcoming matches that pass the selection, up to 12.
    val soon = hub.board.matches
        .filter { it.state == MatchState.PRE && it.startMs > now &&
            passes(it, config, chosenSports, activeLeagues, chips, sportLeagues, myTeamKeys) }
        .sortedWith(compareBy(
            { config.rankOf(it.sport, it.feed).first }, { config.rankOf(it.sport, it.feed).second },
            { it.startMs }))
        .take(12)

    // Programmes airing now on some channel that match the selection, up to 6.
    val onNow = hub.onNow.values.flatten()
        .filter { it.channels.isNotEmpty() && it.startMs <= now && now < it.stopMs &&
            guideProgrammeMatchesSelection(it.title, config.followedLeagues(), chosenSports, activeLeagues, config.teams,
                followTeamsPlane = HubChip.MyTeams in chips.value, followEventsPlane = chips.value.isEmpty()) }
        .take(6)

    // Recomputed only when config changes.
    val followedSports = remember(config) { vm.followedSports(config) }

    // Passed to leagueContent, which attaches it to the live section. It is the entry target while
    // live is not empty.
    val featuredFocus = remember { FocusRequester() }
    val chipFocus = remember { FocusRequester() }
    // Entry focus: the live section when there are live matches, else the chip rail.
    val entry = rememberUpdatedState(if (live.isNotEmpty()) featuredFocus else chipFocus)
    // The hook receives a lambda that reads entry at call time. Thanks to rememberUpdatedState it
    // follows the change between live section and chip rail without registering again.
    DisposableEffect(onEntryHook) {
        onEntryHook?.invoke { entry.value.entryFocused() }
        // On leaving, the hook gets a lambda that always returns false, so the caller no longer
        // reaches requesters of a disposed screen.
        onDispose { onEntryHook?.invoke { false } }
    }

    // Fires on focus-state changes of the box and reports only while some descendant holds focus.
    Box(modifier = modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) onChildFocused() }, contentAlignment = Alignment.TopStart) {
        LazyColumn(
            // Keeps focus moves inside the list.
            modifier = Modifier.fillMaxSize().focusGroup(),
            contentPadding = PaddingValues(top = 39.mpx, bottom = 110.mpx),
        ) {
            // The selections, showAllSports and menuFor are passed as MutableState so that
            // leagueContent can change them. Each write recomposes this function and derives the
            // lists again.
            leagueContent(
                sportLeagues = sportLeagues,
                live = live,
                soon = soon,
                onNow = onNow,
                config = config,
                contentStart = contentStart,
                today = today,
                chosenSports = chosenSports,
                activeLeagues = activeLeagues,
                chips = chips,
                myTeamKeys = myTeamKeys,
                hub = hub,
                followedSports = followedSports,
                showAllSports = showAllSports,
                model = vm,
                chipFocus = chipFocus,
                leagues = leagues,
                now = now,
                onOpenMatch = onOpenMatch,
                cardFocus = cardFocus,
                featuredFocus = featuredFocus,
                menuFor = menuFor,
                onPlayChannel = onPlayChannel,
            )
        }
        // Key hints pinned to the bottom end.
        StageKeyHints(
            hints = listOf(
                stringResource(R.string.common_ok) to stringResource(R.string.sports_hint_match_page),
                "${stringResource(R.string.content_key_hold_ok)}" to stringResource(R.string.sports_hint_follow_remind),
            ),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 60.mpx, bottom = 27.mpx),
            18,
        )
    }

    // Follow / remind menu for the held match.
    menuFor.value?.let { m ->
        FollowRemindMenu(
            match = m,
            config = config,
            channels = menuChannels.value,
            now = now,
            onToggleTeam = { vm.toggleTeam(it) },
            onFollow = { menuToggleFollow(vm, m, menuChannels) },
            onClose = { menuFor.value = null },
        )
    }
}

private const val SPORT_CHIPS = 8

/**
 * An immutable set of four Sport values, so membership checks against it never change at runtime.
 */
private val LINE_SCORE_SPORTS = setOf(Sport.TENNIS, Sport.CRICKET, Sport.GOLF, Sport.RACING)
