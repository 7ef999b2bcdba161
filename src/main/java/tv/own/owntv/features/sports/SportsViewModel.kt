/*
 * Merges the sports board, the sports configuration, the guide programmes on now, a rebuilding
 * flag and the set reminders into one hub state. A change to the followed leagues, the first value
 * included, refreshes the board and then reads the guide programmes on now. The other actions
 * launch in viewModelScope, so they end when the view model is cleared.
 */
package tv.own.owntv.features.sports

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.sports.FollowedTeam
import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.GuideSportItem
import tv.own.owntv.core.sports.MatchNotifications
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsRepository
import tv.own.owntv.core.sports.WatchOption
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.Sport

/** The Sports hub's state: the board, what is followed, sports on the guide now and the reminders. */
class SportsViewModel(
    private val repo: SportsRepository,
    private val playback: SportsPlayback,
    private val reminders: ReminderManager,
    private val context: Context,
) : ViewModel() {
    /**
     * Written only by rebuildNow. It holds the on-now programmes as they were at the last rebuild
     * until the next one.
     */
    private val onNow = MutableStateFlow<Map<GuideSport, List<GuideSportItem>>>(emptyMap())
    /**
     * Starts true, so the hub shows itself as rebuilding until the first rebuild finishes.
     */
    private val rebuilding = MutableStateFlow(true)

    /**
     * combine emits only once all five flows have a value. Until then, stateIn's initial state is
     * what the hub sees.
     */
    val hub: StateFlow<SportsHubState> = combine(
        repo.board, repo.config, onNow, rebuilding, reminders.reminders,
    ) { board, config, now, busy, set ->
        val reminded = set.map { it.title to it.startMs }.toSet()
        // A match counts as reminded when a reminder has the same start and the title
        // MatchNotifications.pair makes for that match.
        SportsHubState(
            board = board,
            config = config,
            onNow = now,
            rebuilding = busy,
            reminders = board.matches.filter { (MatchNotifications.pair(context, it) to it.startMs) in reminded }.map { it.key }.toSet(),
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SportsHubState(rebuilding = true))

    init {
        // The board is read again whenever the followed leagues change, the first time included.
        viewModelScope.launch {
            // distinctUntilChanged on the leagues alone means a change to the teams, alerts or
            // time zone starts no rebuild.
            repo.config.map { it.leagues }.distinctUntilChanged().collect { rebuildNow() }
        }
    }

    /**
     * The finally block clears the flag even when refresh throws or the coroutine is cancelled. A
     * failed rebuild therefore never leaves the hub stuck as rebuilding.
     */
    private suspend fun rebuildNow() {
        rebuilding.value = true
        try {
            repo.refresh()
            // Runs after refresh, using the clock at that moment.
            onNow.value = playback.onNow(System.currentTimeMillis())
        } finally {
            rebuilding.value = false
        }
    }

    fun rebuild() {
        viewModelScope.launch { rebuildNow() }
    }

    /**
     * Suspends while the guide is read for the match's time window.
     */
    suspend fun channelsFound(match: Match): List<WatchOption> = playback.channelsFor(match)

    /** The sports of the followed leagues, in their rank order. */
    fun followedSports(config: SportsConfig): List<Sport> =
        config.leagues.mapNotNull { SportsCatalog.league(it)?.sport }.distinct()

    fun toggleTeam(team: FollowedTeam) {
        viewModelScope.launch { repo.toggleTeam(team) }
    }

    fun remind(match: Match, channels: List<WatchOption>) {
        viewModelScope.launch { reminders.remind(match, channels) }
    }
}
