/*
 * Builds the sports hub screen from the view model's hub state, keeping on screen only what passes
 * the current chip and league selection. Each recomposition derives the live, upcoming and on-now
 * lists and hands them, with the selection and focus state, to sportsHubContent inside one
 * focus-grouped LazyColumn. The chip and league selections are loaded from SportsPlayback and
 * written back whenever they change. Focus moves through card requesters collected by match key,
 * through a restore loop for restoreKey, and through the entry lambda given to onEntryHook.
 * Setting menuFor loads channels for that match and shows FollowRemindMenu over the list.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.MatchState
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.core.sports.model.Team
import tv.own.owntv.ui.components.ChannelLogoTile
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.OwnTVPopup
import tv.own.owntv.ui.components.longPressMenuGuard
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StageMenu
import tv.own.owntv.ui.stage.StageMenuHeader
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.stage.drawInnerRing
import tv.own.owntv.ui.stage.stageStillBack
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.tpx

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
    val hubState = vm.hub.collectAsStateWithLifecycle()
    val hub by hubState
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
            { !isMine(it, myTeamKeys) }, { it.startMs }))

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
                myTeamsSelected = HubChip.MyTeams in chips.value, allSelected = chips.value.isEmpty()) }
        .take(6)

    // Recomputed only when config changes.
    val followedSports = remember(config) { vm.followedSports(config) }

    // Passed to sportsHubContent, which attaches it to the live section. It is the entry target while
    // live is not empty.
    val featuredFocus = remember { FocusRequester() }
    val chipFocus = remember { FocusRequester() }
    // Entry focus: the live section when there are live matches, else the chip rail.
    val entry = rememberUpdatedState(if (live.isNotEmpty()) featuredFocus else chipFocus)
    // The hook receives a lambda that reads entry at call time. Thanks to rememberUpdatedState it
    // follows the change between live section and chip rail without registering again.
    DisposableEffect(onEntryHook) {
        onEntryHook?.invoke { requestEntryFocus(entry) }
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
            // sportsHubContent can change them. Each write recomposes this function and derives the
            // lists again.
            sportsHubContent(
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
                state = hubState,
                followedSports = followedSports,
                showAllSports = showAllSports,
                vm = vm,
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
                stringResource(R.string.content_key_hold_ok) to stringResource(R.string.sports_hint_follow_remind),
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
            onFollow = { vm.toggleTeam(it) },
            onRemind = { remindAction(vm, m, menuChannels) },
            onDismiss = { menuFor.value = null },
        )
    }
}

private const val SPORT_CHIPS = 8

/**
 * An immutable set of four Sport values, so membership checks against it never change at runtime.
 */
private val LINE_SCORE_SPORTS = setOf(Sport.TENNIS, Sport.CRICKET, Sport.GOLF, Sport.RACING)

/*
 * Holds the state helpers and the match filter behind the sports hub screen. Each piece of screen
 * state lives in a Compose MutableState, and the getter/setter pairs read or replace its whole
 * value, so every change arrives as a new object. The chip and league toggles build new immutable
 * sets from the current selection. passes combines that selection with the followed leagues and
 * followed-team keys to decide whether a match is shown. The focus helpers keep one requester per
 * card and treat a failed focus request as false.
 */
// One focus requester per card key, created on first use.
internal fun focusOf(cardFocus: HashMap<String, FocusRequester>, key: String): FocusRequester =
    cardFocus.getOrPut(key) { FocusRequester() }

internal fun chipsOf(chips: MutableState<Set<HubChip>>): Set<HubChip> = chips.value

private fun setChips(chips: MutableState<Set<HubChip>>, set: Set<HubChip>) {
    chips.value = set
}

private fun setLeagues(leagues: MutableState<Set<String>>, set: Set<String>) {
    leagues.value = set
}

private fun showAllSportsOf(showAllSports: MutableState<Boolean>): Boolean = showAllSports.value

private fun setShowAllSports(showAllSports: MutableState<Boolean>, show: Boolean) {
    showAllSports.value = show
}

/**
 * Passing null clears the menu target.
 */
internal fun setMenuFor(menuFor: MutableState<Match?>, match: Match?) {
    menuFor.value = match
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
internal fun toggleLeague(activeLeagues: Set<String>, leagues: MutableState<Set<String>>, key: String) {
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
    activeLeagues: Set<String>,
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
    runCatching { entryOf(entry).requestFocus(FocusDirection.Enter) }.getOrDefault(false)

/*
 * Builds the sports hub as lazy-list items in a fixed order: title block, sport chips, an optional
 * league picker, a status note, then the live, on-now and upcoming match sections. The caller
 * passes in match lists that are already split, along with shared mutable chip, league, menu and
 * focus state. Each section reads or writes that same state, so a filter chosen in one row affects
 * what the others show. Match sections are added only when their list has entries, and every item
 * has a fixed key.
 */
/**
 * An extension on LazyListScope, so it can only be called inside a lazy list builder such as
 * LazyColumn's content lambda.
 */
private fun LazyListScope.sportsHubContent(
    sportLeagues: List<League>,
    live: List<Match>, soon: List<Match>, onNow: List<GuideSportItem>,
    config: SportsConfig, contentStart: Dp, today: List<Match>, chosenSports: Set<Sport>,
    activeLeagues: Set<String>, chips: MutableState<Set<HubChip>>, myTeamKeys: Set<String>,
    state: State<SportsHubState>, followedSports: List<Sport>, showAllSports: MutableState<Boolean>,
    vm: SportsViewModel, chipFocus: FocusRequester, leagues: MutableState<Set<String>>, now: Long,
    onOpenMatch: (Match) -> Unit, cardFocus: HashMap<String, FocusRequester>,
    featuredFocus: FocusRequester, menuFor: MutableState<Match?>,
    onPlayChannel: (ChannelEntity, List<ChannelEntity>) -> Unit,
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
item(key = "chips") {
    SportsHubRow(followedSports, chips, leagues, showAllSports, vm, chipFocus, contentStart)
}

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
    nothingShown && !state.value.rebuilding -> item(key = "empty") { emptyState(contentStart, state) }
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
                    // The first card is the featured one and the hub's entry target.
                    MatchCard(
                        m, featured = index == 0, config = config, now = now,
                        reminded = m.key in state.value.reminders,
                        onClick = { onOpenMatch(m) }, onPlay = { onOpenMatch(m) }, onHold = { setMenuFor(menuFor, m) },
                        modifier = Modifier.focusRequester(focusOf(cardFocus, m.key))
                            .then(if (index == 0) Modifier.focusRequester(featuredFocus) else Modifier),
                    )
                }
            }
        }
    }
}

if (onNow.isNotEmpty()) {
    // The whole on-now section is one list item, and channelsSection lays out its own rows of programmes.
    item(key = "onNow") { channelsSection(contentStart, onNow, now, onPlayChannel) }
}

if (soon.isNotEmpty()) {
    // The upcoming section is also one item, and it gets chips, leagues and menuFor so its cards
    // can share the hub's filter and menu state.
    item(key = "soon") { startingSoonContent(contentStart, soon, config, now, state, onOpenMatch, cardFocus, chips, leagues, menuFor) }
}

}

/*
 * Two composable chip rows let the sports hub filter its content: one by chips such as my teams or
 * followed sports, one by league. Neither row holds state of its own. Each reads and writes
 * MutableState objects passed in by the caller, so selections survive recomposition and are shared
 * with whatever renders the filtered results. The hub row changes state through helper calls, and
 * its refresh chip calls the view model's rebuild.
 */
// Chip row: "All", my teams, followed sports (first 8 until expanded), "+N" and refresh.
@Composable
private fun SportsHubRow(
    followedSports: List<Sport>,
    chipsState: MutableState<Set<HubChip>>,
    leaguesState: MutableState<Set<String>>,
    showAllSportsState: MutableState<Boolean>,
    vm: SportsViewModel,
    chipFocus: FocusRequester,
    contentStart: Dp,
) {
    // With 11 followed sports and the row collapsed, only the first 8 chips show and a "+3" chip
    // follows them.
    val shownSports = if (showAllSportsOf(showAllSportsState)) followedSports else followedSports.take(SPORT_CHIPS)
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
                onClick = { toggle(chipsState, HubChip.MyTeams) },
            )
        }
        // Keys are sport names, so two followed sports with the same name would give LazyRow
        // duplicate keys, which Compose rejects at runtime.
        items(shownSports, key = { it.name }) { s ->
            val chip = HubChip.One(s)
            SportsChip(text = s.upper(), on = chip in chipsOf(chipsState), onClick = { toggle(chipsState, chip) })
        }
        // Clicking this chip expands the row to every followed sport, after which this chip is no
        // longer emitted.
        if (!showAllSportsOf(showAllSportsState) && followedSports.size > SPORT_CHIPS) {
            item {
                SportsChip(
                    text = "+${followedSports.size - SPORT_CHIPS}",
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
private fun LazyListScope.leagueRow(
    sportLeagues: List<League>,
    activeLeagues: Set<String>,
    leaguesState: MutableState<Set<String>>,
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
            text = (l.abbreviation ?: l.name).uppercase(Locale.getDefault()),
            on = key in activeLeagues,
            onClick = {
                leaguesState.value = if (key in activeLeagues) activeLeagues - key else activeLeagues + key
            },
        )
    }
}

/*
 * Builds two lazy-list item bodies for the sports hub. One is an empty-state message chosen from
 * the board's failing sources and today's items. The other lays out items currently airing on
 * channels in rows of three. Clicks go back through onPlayChannel with the item's first channel
 * and its full channel list.
 */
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
    onPlayChannel: (ChannelEntity, List<ChannelEntity>) -> Unit,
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

/*
 * Builds parts of the sports hub screen: a horizontal row of upcoming match cards, a one-line
 * summary of today's matches, and a helper that forwards a reminder request to the view model. The
 * card row gets its filter, menu and focus state from the caller as mutable holders. A long press
 * writes the pressed match into the shared menu state. Each card's focus requester lives in a
 * caller-owned map keyed by match key.
 */
@Composable
private fun LazyItemScope.startingSoonContent(
    contentStart: Dp,
    soon: List<Match>,
    config: SportsConfig,
    now: Long,
    state: State<SportsHubState>,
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
                MatchCard(
                    m, featured = false, config = config, now = now,
                    reminded = m.key in state.value.reminders,
                    onClick = { onOpenMatch(m) },
                    onPlay = { onOpenMatch(m) },
                    onHold = { menuFor.value = m },
                    modifier = Modifier.focusRequester(cardFocus.getOrPut(m.key) { FocusRequester() }),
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

/*
 * Builds two private pieces of the sports hub screen: the note shown when nothing is followed, and
 * the header placed above each row. Both size their text with stageText in mpx units and take
 * their colors from StageColors, so the screen's typography is set entirely by those theme
 * helpers.
 */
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

/*
 * Draws a pill-shaped chip that builds its own selected or unselected background and passes it to
 * StageSurface, which handles clicks and tells the content whether it is focused. All sizes go
 * through mpx.
 */
// Pill-shaped chip with an optional icon and label; a selected chip gets an accent tint and an inner ring.
@Composable
fun SportsChip(
    text: String,
    on: Boolean,
    modifier: Modifier = Modifier,
    icon: OwnTVIcon? = null,
    dim: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val a = stageAccent
    // The same radius shapes the fill, the inner ring and StageSurface, so their corners match.
    val r = 26.mpx
    val fill =
        if (on) {
            Modifier
                .background(a.accent.copy(alpha = 0.22f), RoundedCornerShape(r))
                .drawBehind {
                    // Runs in draw scope, where mpx values become pixels: the ring width is 1.5
                    // mpx and the radius is passed in pixels too.
                    drawInnerRing(a.accent.copy(alpha = 0.7f), 1.mpx.toPx() * 1.5f, r.toPx())
                }
        } else {
            // Unselected chips get a flat control fill and no ring.
            Modifier.background(StageColors.controlFill, RoundedCornerShape(r))
        }
    // The fill goes in through contentModifier, not onto the caller's modifier, and the caller's
    // modifier always gets a fixed 51 mpx height.
    StageSurface(
        onClick = onClick,
        radius = r,
        modifier = modifier.height(51.mpx),
        contentModifier = fill,
        onLongClick = onLongClick,
    ) { focused ->
        // Focus wins over the dimmed and selected states.
        val c =
            when {
                // A chip that is focused and dim shows onAccent, not muted.
                focused -> a.onAccent
                dim -> StageColors.muted
                on -> StageColors.text
                else -> StageColors.body
            }
        Row(
            Modifier.padding(horizontal = 21.mpx),
            horizontalArrangement = Arrangement.spacedBy(10.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passing empty text with an icon gives an icon-only chip, and spacedBy adds no gap
            // around a single child.
            if (icon != null) OwnTVIcon(icon, c, Modifier.size(20.mpx))
            if (text.isNotEmpty()) {
                Text(
                    text,
                    color = c,
                    style = stageText(19.5f, 600),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/*
 * Renders one sports match as a focusable TV card, wide when featured and compact otherwise. The
 * card sits inside StageSurface, which gets the click callback, the long-press callback and a key
 * handler, so select, hold and media play keys each reach their own callback. Inside,
 * matchCardContent lays out the league and day, the status, the score or sides and the footer.
 */
@Composable
fun MatchCard(
    m: Match,
    featured: Boolean,
    config: SportsConfig,
    now: Long,
    reminded: Boolean,
    onClick: () -> Unit,
    onPlay: () -> Unit,
    onHold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same radius goes to StageSurface, the background shape and the inner ring, so all three
    // corners line up.
    val r = 20.mpx
    // Takes the first locale in the configuration's list, which matchCardContent uses for the day.
    val locale = LocalConfiguration.current.locales[0]
    StageSurface(
        onClick,
        r,
        modifier
            .width(if (featured) 648.mpx else 324.mpx)
            .height(if (featured) 216.mpx else 204.mpx)
            // media play keys start playback straight from the card
            .onPreviewKeyEvent { e ->
                val isPlay = e.key == Key.MediaPlay || e.key == Key.MediaPlayPause || e.key == Key.MediaFastForward
                // Both key-down and key-up of a play key are consumed, but only key-up calls
                // onPlay, so one press starts playback once. Any other key returns false and falls
                // through to normal focus and click handling.
                if (isPlay && e.type == KeyEventType.KeyUp) {
                    onPlay()
                    true
                } else isPlay
            },
        StageFocus.FX,
        // translucent ink and a hairline inner ring, painted under the surface
        Modifier
            .background(StageColors.ink.copy(alpha = 0.045f), RoundedCornerShape(r))
            .drawBehind { drawInnerRing(Color.White.copy(alpha = 0.05f), 1.mpx.toPx(), r.toPx()) },
        onLongClick = onHold,
        contentAlignment = Alignment.TopStart,
    ) { focused ->
        // The card's body: league and day, live mark or status, score or sides, footer.
        matchCardContent(m, featured, reminded, config, locale)
    }
}

/*
 * Lays out the inside of a match card as one padded column: a top row with the league and day line
 * beside either a live mark or a status text, then the score area, then a footer held at the
 * bottom. The score area is chosen from whether the card is featured and the match's sport, and it
 * gets the spoiler-free flag from SportsConfig.
 */

/**
 * The body of a match card, padding included: the league and day line with the
 * live mark or status text, the score or sides, and the footer.
 */
@Composable
internal fun BoxScope.matchCardContent(
    m: Match,
    featured: Boolean,
    reminded: Boolean,
    config: SportsConfig,
    locale: Locale,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 20.mpx, vertical = 16.mpx),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Live matches leave the day out, so day is null; listOfNotNull then drops it, together
            // with a missing subtitle or any subtitle on a card that is not featured.
            val day = if (m.isLive) null else dayOf(m.startMs, locale, config.zone())
            // weight(1f) gives this text the width the status does not use, so a long league line
            // is cut with an ellipsis instead of pushing the status off the row.
            Text(
                listOfNotNull(
                    leagueName(m),
                    m.subtitle?.takeIf { featured },
                    day,
                ).joinToString(stringResource(R.string.content_epg_bits_separator)),
                Modifier.weight(1f),
                color = StageColors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = stageText(size = 16.5f, weight = 600),
            )
            // Matches that are off or in POST state show their own statusText, and every other
            // match shows its start time from timeText.
            val statusText =
                if (m.off) m.statusText
                else if (m.state == MatchState.POST) m.statusText
                else timeText(m.startMs, config.zone())
            // A live match swaps the status text for a LiveMark whose label is the live string,
            // the separator and clockText(m).
            if (m.isLive) {
                LiveMark(
                    label =
                        stringResource(R.string.player_live) +
                            stringResource(R.string.content_epg_bits_separator) +
                            clockText(m),
                    textSize = 17f,
                )
            } else {
                Text(
                    statusText,
                    color = StageColors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = stageText(size = 17, weight = 800),
                )
            }
        }
        val spoilerFree = config.spoilerFree
        // For example, a featured tennis match still goes to Sides, while a featured match of any
        // sport outside LINE_SCORE_SPORTS gets FeaturedScore.
        if (featured && m.sport !in LINE_SCORE_SPORTS) {
            FeaturedScore(m, spoilerFree)
        } else {
            Sides(m, spoilerFree)
        }
        // The spacer takes up the leftover height, which keeps CardFooter at the bottom of the
        // card however tall the score area is.
        Spacer(Modifier.weight(1f))
        // A card counts as followed when any of its competitors is a followed team of the same sport.
        val followed = m.competitors.any { competitor ->
            config.teams.any { team -> team.sport == m.sport && team.id == competitor.team.id }
        }
        CardFooter(m.venue, reminded, followed)
    }
}

/*
 * Renders the competitor section of a match card in the sports hub. When a match has fewer than
 * two competitors, it shows the title and subtitle. Otherwise it draws a row for each of home and
 * away, with a crest, a team label and an optional score. Losers are dimmed, and spoiler mode
 * hides the scores.
 */
// Lays out the title and subtitle of a match, or one row per competitor with crest, name and score.
@Composable
private fun Sides(m: Match, spoiler: Boolean) {
    if (m.competitors.size < 2) {
        // Fewer than two competitors: show the match title and subtitle instead.
        Spacer(Modifier.height(12.mpx))
        Text(
            m.title,
            color = StageColors.text,
            style = stageText(21, weight = 700),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        m.subtitle?.let {
            // When the subtitle is null, no second line is drawn.
            Text(it, color = StageColors.muted, style = stageText(19, weight = 600),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        return
    }
    // Rows follow home then away, and null sides are dropped, so a list of two or more competitors
    // can still show fewer than two rows.
    listOfNotNull(m.home, m.away).forEach { comp ->
        Spacer(Modifier.height(12.mpx))
        // Only an explicit false dims a side, so a null winner keeps the normal color.
        val loser = comp.winner == false
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(13.mpx)) {
            Crest(comp.team, 42)
            Text(teamLabel(comp.team), modifier = Modifier.weight(1f),
                style = stageText(21, weight = 700),
                color = if (loser) StageColors.muted else StageColors.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // No score is shown while the state is PRE or while off is true.
            if (m.state != MatchState.PRE && !m.off) {
                // Spoiler mode hides the score behind a dash.
                val score = if (spoiler) "\u2013" else scoreText(m.sport, comp.score)
                // Scores longer than two characters, such as "102", use the smaller 21 size. A
                // dash or "3" is short enough for 27.
                Text(score, style = stageText(if (score.length > 2) 21f else 27f, weight = 800),
                    color = if (loser) StageColors.muted else StageColors.text,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/*
 * Draws one match's headline scoreline as a single row, with the home crest and name on the left,
 * a large centred score, and the away name and crest on the right. If either side is missing, the
 * match is drawn by Sides instead. The spoiler flag hides the numbers but keeps the layout.
 */
@Composable
private fun FeaturedScore(m: Match, spoiler: Boolean) {
  val home = m.home
  val away = m.away
  // The two-column layout needs both sides, so a null on either one hands the whole match to Sides
  // and returns early.
  if (home == null || away == null) {
    Sides(m, spoiler)
    return
  }
  Row(
    modifier = Modifier.fillMaxWidth().padding(top = 12.mpx),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Both team rows take weight 1f and split the space left by the score equally, so the score
    // stays centred whatever the name lengths.
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.spacedBy(13.mpx),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Crest(home.team, 60)
      Text(
        teamLabel(home.team),
        color = StageColors.text,
        style = stageText(21, 700),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
    }
    // Each score is formatted for the match's sport by scoreText. With spoiler on, the dashes keep
    // the slot filled without showing the result.
    Text(
      text =
        if (spoiler) "– : –"
        else "${scoreText(m.sport,home.score)} – ${scoreText(m.sport,away.score)}",
      modifier = Modifier.padding(horizontal = 18.mpx),
      color = StageColors.text,
      style = stageText(51, 800),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
    // With Alignment.End, the away name and crest sit against the right edge, mirroring the home
    // row.
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.spacedBy(13.mpx, Alignment.End),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        teamLabel(away.team),
        color = StageColors.text,
        style = stageText(21, 700),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
      Crest(away.team, 60)
    }
  }
}

/*
 * Renders parts of a sports card for the TV stage UI: a footer with a hairline divider, the venue
 * and one status marker, and a focusable row naming the first channel that carries a sports item.
 * Both use mpx sizes and StageColors, and the row takes its styling from the focus flag that
 * StageRow passes to its content.
 */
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
            style = stageText(16, 500),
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
    // The focused flag sets the 8% white highlight behind the row; when unfocused the background is fully transparent.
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
            OnChannelsRowContent(ch, item, now)
        }
    }
}

/*
 * Builds two parts of the sports hub: a row body for a channel airing a sports item, and a popup
 * menu for following a team or setting a reminder for a match. The row reads only its inputs, so
 * its progress bar moves only when the caller recomposes with a new now. The menu makes one focus
 * requester, passes it to FollowRemindMenuOverlay with the callbacks, and asks it for focus once
 * shortly after opening.
 */
/** Row content for a channel airing a sports item: logo, sport/title, channel/time range and progress. */
@Composable
private fun RowScope.OnChannelsRowContent(ch: ChannelEntity, item: GuideSportItem, now: Long) {
    ChannelLogoTile(
        ch.logoUrl,
        Modifier
            .size(78.mpx, 48.mpx)
            .background(stageStillBack, RoundedCornerShape(10.mpx)),
        frameColor = Color.Transparent,
    ) {}
    // weight(1f) gives the text column the width the logo leaves, so long lines ellipsize instead
    // of overflowing.
    Column(Modifier.weight(1f)) {
        val sep = stringResource(R.string.content_epg_bits_separator)
        Text(
            guideSportLabel(item.sport) + sep + item.title,
            color = StageColors.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = stageText(20, 700),
        )
        Text(
            ch.name + sep + stringResource(
                R.string.content_epg_time_range,
                timeText(item.startMs),
                timeText(item.stopMs),
            ),
            color = StageColors.muted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = stageText(18, 400),
        )
        // Elapsed share of the programme; duration clamped to avoid division by zero.
        val duration = (item.stopMs - item.startMs).coerceAtLeast(1L)
        // Example: start 0, stop 3,600,000 and now 900,000 give 0.25; a now outside the item
        // clamps to 0 or 1.
        StageProgress(
            ((now - item.startMs).toFloat() / duration).coerceIn(0f, 1f),
            Modifier.padding(top = 7.mpx).fillMaxWidth(0.7f),
            true,
        )
    }
}

/**
 * onDismiss both closes the popup and is passed on to the menu content.
 */
@Composable
private fun FollowRemindMenu(
    match: Match,
    config: SportsConfig,
    channels: List<WatchOption>,
    now: Long,
    onFollow: (FollowedTeam) -> Unit,
    onRemind: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember keeps one requester across recompositions, so the effect and the content share it.
    val first = remember { FocusRequester() }
    // Give the popup a moment to lay out before moving focus into it.
    LaunchedEffect(Unit) {
        delay(60)
        // runCatching absorbs the exception requestFocus throws if the requester is not yet
        // attached.
        runCatching { first.requestFocus() }
    }
    OwnTVPopup(onDismiss, focusable = true) {
        FollowRemindMenuOverlay(match, now, channels, first, onRemind, onDismiss, config, onFollow)
    }
}

/*
 * Shows a centred overlay menu for one match, offering to follow either competing team or to set a
 * reminder, and picks a display label for a team. The follow items are built from the match's
 * competitors and checked against the followed teams in the config. Each item's click calls the
 * caller's action first and then onDismiss, so the overlay closes after every choice. The first
 * item gets the focus requester passed in by the caller.
 */
// Full-screen scrim with the follow-or-remind menu centred on it.
@Composable
private fun FollowRemindMenuOverlay(
    match: Match,
    now: Long,
    channels: List<*>,
    first: FocusRequester,
    onRemind: () -> Unit,
    onDismiss: () -> Unit,
    config: SportsConfig,
    onFollow: (FollowedTeam) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(StageColors.scrim)
            .longPressMenuGuard(), contentAlignment = Alignment.Center
    ) {
        StageMenu(
            modifier = Modifier.width(560.mpx).trapAllFocusExit().focusGroup(),
        ) {
            StageMenuHeader(
                MatchNotifications.pair(LocalContext.current, match),
                leagueName(match),
            )
            // Follow a team — one item per side; the first side takes the
            // initial focus.
            match.competitors.forEachIndexed { i, c ->
                val team = FollowedTeam(
                    match.sport,
                    c.team.id,
                    c.team.name,
                    c.team.abbreviation,
                )
                // A match is shown as followed when any configured team has the same key as this
                // one. The click still passes the same team to onFollow, so onFollow decides what
                // following an already-followed team does.
                val followed = config.teams.any { it.key == team.key }
                StageMenuItem(
                    title = c.team.name,
                    icon = OwnTVIcon.STAR,
                    isSelected = followed,
                    selectedLabel = stringResource(
                        if (followed) R.string.sports_following
                        else R.string.sports_follow
                    ),
                    modifier = if (i == 0) Modifier.focusRequester(first) else Modifier,
                    onClick = remember(onFollow, team, onDismiss) {
                        {
                            // The follow action runs before onDismiss, so the caller gets the team
                            // before the menu closes.
                            onFollow(team)
                            onDismiss()
                        }
                    },
                )
            }
            // Remind me — only for upcoming fixtures with at least one channel.
            if (match.state == MatchState.PRE && match.startMs > now && channels.isNotEmpty()) {
                // All three checks must hold. A fixture with startMs 1000 checked at now 1000 gets
                // no reminder item, because the start must be strictly later than now.
                StageMenuItem(
                    title = stringResource(R.string.content_remind_me),
                    onClick = remember(onRemind, onDismiss) {
                        {
                            // The reminder is sent to the caller before the overlay is dismissed,
                            // the same order as the follow items.
                            onRemind()
                            onDismiss()
                        }
                    },
                    modifier = if (match.competitors.isEmpty()) {
                         // With no competitors there are no follow items, so this item takes the
                         // initial focus requester instead.
                         Modifier.focusRequester(first)
                    } else Modifier,
                    icon = OwnTVIcon.BELL,
                )
            }
        }
    }
}
// Label for a team: the full name when the short name is an all-caps code of at
// most 4 characters and the name is longer, otherwise the short name.
fun teamLabel(t: Team): String {
    // For example, shortName "MUN" with name "Manchester United" gives the full name. "Bulls" is
    // too long to count as a code, and for "LA" with name "LA" the name is not longer, so both
    // keep the short name.
    if (t.shortName.length <= 4 &&
        t.shortName == t.shortName.uppercase(Locale.ROOT) && t.name.length > t.shortName.length
    ) {
        return t.name
    }
    return t.shortName
}
