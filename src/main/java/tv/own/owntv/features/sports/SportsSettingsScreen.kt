/*
 * The sports settings: the followed leagues and their order, the followed teams, goal alerts,
 * spoiler-free scores and the time zone, one SportsSettingsPage at a time. Every change is saved in
 * the sports configuration at once.
 */
package tv.own.owntv.features.sports

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** Time zones offered for match times; null is the device's own. */
private val ZONES = listOf(
    null, "UTC", "Europe/London", "Europe/Lisbon", "Europe/Paris", "America/New_York", "America/Chicago",
    "America/Los_Angeles", "America/Sao_Paulo", "Asia/Tokyo", "Australia/Sydney",
)

/**
 * The sports settings screen, opened on [startPage]. Back on a page returns to the main page, and
 * on the main page calls [onBack].
 */
@Composable
fun SportsSettingsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    startPage: SportsSettingsPage = SportsSettingsPage.MAIN,
) {
    // The repository's config is the one source every page reads. A row changes only once
    // setConfig has stored the new value and the config flow emits it.
    val repo = koinInject<SportsRepository>()
    val config by repo.config.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Kept with rememberSaveable, so the open page survives recreation. It begins at startPage.
    var page by rememberSaveable { mutableStateOf(startPage) }
    // Back on any sub-page returns to MAIN. Only on MAIN does it leave the screen.
    BackHandler { if (page == SportsSettingsPage.MAIN) onBack() else page = SportsSettingsPage.MAIN }
    // Each change runs in its own coroutine and hands the repository a function of the config, not
    // a finished config.
    val update: ((SportsConfig) -> SportsConfig) -> Unit = { f -> scope.launch { repo.setConfig(f) } }
    // Each page that opens takes the focus on its first row.
    val pageFocus = remember { FocusRequester() }
    // Keyed on page, so it runs again on every page change. The frame wait lets the new page's
    // rows compose first. The requester sits on the Column, so focus goes to its first focusable
    // row. runCatching absorbs the throw when no target is attached yet.
    LaunchedEffect(page) {
        withFrameNanos { }
        runCatching { pageFocus.requestFocus() }
    }
    Column(modifier.fillMaxSize().padding(horizontal = 60.mpx, vertical = 39.mpx).focusRequester(pageFocus), verticalArrangement = Arrangement.spacedBy(8.mpx)) {
        // MAIN, and any page not named here, takes the general title.
        val title = when (page) {
            SportsSettingsPage.LEAGUES -> R.string.sports_settings_leagues
            SportsSettingsPage.TEAMS -> R.string.sports_settings_teams
            SportsSettingsPage.ALERTS -> R.string.sports_settings_alerts
            else -> R.string.sports_settings_title
        }
        Text(stringResource(title), color = StageColors.text, style = stageText(36, 800), maxLines = 1)
        when (page) {
            // Each branch gets the same update, so every page saves through one path.
            SportsSettingsPage.LEAGUES -> LeaguesPage(config, update)
            SportsSettingsPage.TEAMS -> TeamsPage(config, repo, update)
            // The alerts page is this single switch row.
            SportsSettingsPage.ALERTS -> StageSettingRow(
                icon = OwnTVIcon.BELL,
                title = stringResource(R.string.sports_settings_goal_alerts),
                subtitle = stringResource(R.string.sports_settings_goal_alerts_help),
                value = SettingValue.Switch(config.goalAlerts),
                onClick = { update { it.copy(goalAlerts = !it.goalAlerts) } },
            )
            // The other pages hold nothing the sports code reads, so the main page shows instead.
            else -> MainPage(config, { page = it }, update)
        }
    }
}

@Composable
private fun MainPage(config: SportsConfig, open: (SportsSettingsPage) -> Unit, update: ((SportsConfig) -> SportsConfig) -> Unit) {
    // Shows how many leagues are followed, not their names.
    StageSettingRow(
        icon = OwnTVIcon.LIST,
        title = stringResource(R.string.sports_settings_leagues),
        value = SettingValue.Opens(config.leagues.size.toString()),
        onClick = { open(SportsSettingsPage.LEAGUES) },
    )
    StageSettingRow(
        icon = OwnTVIcon.STAR,
        title = stringResource(R.string.sports_settings_teams),
        value = SettingValue.Opens(config.teams.size.toString()),
        onClick = { open(SportsSettingsPage.TEAMS) },
    )
    // Opens(null) shows no value next to the row.
    StageSettingRow(
        icon = OwnTVIcon.BELL,
        title = stringResource(R.string.sports_settings_alerts),
        value = SettingValue.Opens(null),
        onClick = { open(SportsSettingsPage.ALERTS) },
    )
    StageSettingRow(
        icon = OwnTVIcon.EYE_OFF,
        title = stringResource(R.string.sports_settings_spoiler_free),
        subtitle = stringResource(R.string.sports_settings_spoiler_free_help),
        value = SettingValue.Switch(config.spoilerFree),
        onClick = { update { it.copy(spoilerFree = !it.spoilerFree) } },
    )
    // indexOf gives -1 for a zone not in ZONES, and coerceAtLeast turns it into 0, the device
    // zone. Such a zone still shows its own name, and one step forward moves to index 1, UTC. mod
    // wraps both ways across the 11 entries: from Asia/Tokyo (9), two steps forward reach 11 mod
    // 11 = 0, the device zone, and one step back from 0 gives -1 mod 11 = 10, Australia/Sydney.
    val zoneIndex = ZONES.indexOf(config.tz).coerceAtLeast(0)
    StageSettingRow(
        icon = OwnTVIcon.CLOCK,
        title = stringResource(R.string.sports_settings_time_zone),
        value = SettingValue.Stepper(config.tz ?: stringResource(R.string.sports_settings_time_zone_device)),
        onStep = { d -> update { it.copy(tz = ZONES[(zoneIndex + d).mod(ZONES.size)]) } },
    )
}

/**
 * Followed leagues first, in their order, then the rest of the catalogue. OK follows or unfollows;
 * holding OK on a followed league picks it up, Up and Down move it, and OK puts it down.
 */
@Composable
private fun LeaguesPage(config: SportsConfig, update: ((SportsConfig) -> SportsConfig) -> Unit) {
    // The followed league keys in their saved rank order.
    val followed = config.leagues
    // A working order of indices into followed. The key handler rearranges it while a league is
    // carried, and nothing is saved until the drop. It is rebuilt whenever followed changes.
    val order = remember(followed) { mutableStateOf(followed.indices.toList()) }
    // The index in followed of the league picked up, or null. It is reset whenever the followed
    // list changes.
    var carried by remember(followed) { mutableStateOf<Int?>(null) }
    // The catalogue's leagues not followed, in catalogue order.
    val others = SportsCatalog.leagues.filter { it.key !in followed }
    // A league followed or left moves to the other list; the focus goes with it, scrolled to when
    // it has left the screen.
    val list = rememberLazyListState()
    // One requester per league key, shared by both lists. A league keeps the same requester as it
    // moves between them.
    val rowFocus = remember { HashMap<String, FocusRequester>() }
    // Set just before a follow or unfollow is saved, so the effect below knows which row to
    // refocus. A drop leaves it null, and the focus stays put.
    var toggled by remember { mutableStateOf<String?>(null) }
    // Runs when the saved followed list changes. With no toggled key it does nothing.
    LaunchedEffect(followed) {
        val key = toggled ?: return@LaunchedEffect
        toggled = null
        withFrameNanos { }
        // getValue throws for a key with no requester yet, and requestFocus fails while the row is
        // not composed. Both count as false here.
        if (!runCatching { rowFocus.getValue(key).requestFocus() }.getOrDefault(false)) {
            // The hint text is outside the LazyColumn, so items count from the first followed row.
            // For example, with 3 followed leagues and the unfollowed one now fifth in others
            // (index 4), it scrolls to item 3 + 4 = 7.
            list.scrollToItem(followed.indexOf(key).takeIf { it >= 0 } ?: (followed.size + others.indexOfFirst { it.key == key }))
            // Waits for the scrolled-to row to compose before asking again.
            withFrameNanos { }
            runCatching { rowFocus.getValue(key).requestFocus() }
        }
    }
    Text(stringResource(R.string.sports_settings_move_hint), color = StageColors.muted, style = stageText(17, 500))
    LazyColumn(state = list, verticalArrangement = Arrangement.spacedBy(4.mpx), contentPadding = PaddingValues(bottom = 60.mpx)) {
        // Rows follow the working order, keyed by league key, so a row keeps its state while it
        // moves.
        items(order.value.size, key = { followed[order.value[it]] }) { pos ->
            val index = order.value[pos]
            val key = followed[index]
            LeagueRow(
                name = SportsCatalog.league(key)?.name ?: key,
                followed = true,
                carried = carried == index,
                onClick = {
                    if (carried == index) {
                        // Drop: the working order becomes the saved order. With followed [a, b, c]
                        // and order [0, 2, 1], it saves [a, c, b].
                        carried = null
                        val moved = order.value.map { followed[it] }
                        update { it.copy(leagues = moved) }
                    } else {
                        // Unfollow: the league moves to the other list, and the focus follows it
                        // there.
                        toggled = key
                        update { c -> c.copy(leagues = c.leagues - key) }
                    }
                },
                onLongClick = { carried = index },
                modifier = Modifier.onKeyEvent(MovePopupKeyHandler(carried == index, pos, order)).focusRequester(rowFocus.getOrPut(key) { FocusRequester() }),
            )
        }
        // OK appends the league to the end of the followed list.
        items(others, key = { it.key }) { league ->
            LeagueRow(league.name, followed = false, carried = false, onClick = { toggled = league.key; update { c -> c.copy(leagues = c.leagues + league.key) } },
                modifier = Modifier.focusRequester(rowFocus.getOrPut(league.key) { FocusRequester() }))
        }
    }
}

@Composable
private fun LeagueRow(
    name: String,
    followed: Boolean,
    carried: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
) {
    // The icon shows SORT while the row is carried and STAR otherwise. The accent colour marks a
    // followed league.
    StageRow(onClick, 72.mpx, modifier.fillMaxWidth(), onLongClick = onLongClick) { focused ->
        OwnTVIcon(
            if (carried) OwnTVIcon.SORT else OwnTVIcon.STAR,
            if (followed) stageAccent.accent else StageColors.muted,
            Modifier.padding(horizontal = 20.mpx).size(24.mpx),
        )
        Text(name, Modifier.weight(1f), color = if (focused) StageColors.text else StageColors.body, style = stageText(19, 700), maxLines = 1)
        Text(
            stringResource(if (followed) R.string.sports_following else R.string.sports_follow),
            Modifier.padding(horizontal = 20.mpx),
            color = if (followed) stageAccent.accent else StageColors.muted,
            style = stageText(16, 700),
        )
    }
}

/** A search of the followed leagues' teams (the whole catalogue's while none is followed), and the followed teams. */
@Composable
private fun TeamsPage(config: SportsConfig, repo: SportsRepository, update: ((SportsConfig) -> SportsConfig) -> Unit) {
    // The search object is kept per repository, so it lives across recompositions.
    val search = remember(repo) { SportsTeamSearch { repo.teams(it) } }
    var query by rememberSaveable { mutableStateOf("") }
    // Not saved across recreation. The effect below fills it again once composition starts.
    var found by remember { mutableStateOf<List<FollowedTeam>>(emptyList()) }
    // With no league followed, the whole catalogue is searched.
    val leagues = config.leagues.ifEmpty { SportsCatalog.leagues.map { it.key } }
    // Each new query cancels the running effect, so a search starts only after 300 ms without
    // typing. The keys are compared by equality, so the catalogue list rebuilt on each composition
    // does not restart it.
    LaunchedEffect(query, leagues) {
        delay(300)
        found = search.search(query, leagues)
    }
    StageFieldRow(
        icon = OwnTVIcon.STAR,
        label = stringResource(R.string.sports_settings_team_search),
        value = query,
        onValueChange = { query = it },
        help = SettingHelp(stringResource(R.string.sports_settings_team_search), stringResource(R.string.sports_settings_team_search_help)),
    )
    val followedKeys = config.teams.map { it.key }.toSet()
    // Followed teams come first. Results already followed are dropped, so each key appears once,
    // as the LazyColumn keys require.
    val shown = config.teams + found.filter { it.key !in followedKeys }
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 60.mpx)) {
        items(shown, key = { it.key }) { team ->
            val on = team.key in followedKeys
            StageSettingRow(
                icon = OwnTVIcon.STAR,
                title = team.name,
                subtitle = team.sport.upper(),
                value = SettingValue.Opens(stringResource(if (on) R.string.sports_following else R.string.sports_follow)),
                onClick = {
                    update { c -> if (on) c.copy(teams = c.teams.filter { it.key != team.key }) else c.copy(teams = c.teams + team) }
                },
            )
        }
    }
}
