/*
 * The shell: the rail of sections beside the open section's screen, the player over them, and the
 * toasts and prompts that can come up anywhere (due reminders, goal alerts, updates, the stream
 * budget, an unfinished restore, being offline). The helpers in OwnTVShell.kt join it as the view
 * models they take come into the build.
 */
package tv.own.owntv.features.shell

import android.net.ConnectivityManager
import android.net.Network
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.text.NumberFormat
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.database.dao.CatalogDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.player.MiniPlayerPosition
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sports.MatchAlert
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.update.UpdateManager
import tv.own.owntv.features.downloads.DownloadsScreen
import tv.own.owntv.features.more.MoreScreen
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.home.HomeScreen
import tv.own.owntv.features.movies.MoviesScreen
import tv.own.owntv.features.series.SeriesScreen
import tv.own.owntv.features.epg.GuideScreen
import tv.own.owntv.features.live.LiveScreen
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.search.SearchScreen
import tv.own.owntv.features.search.SearchViewModel
import tv.own.owntv.features.settings.SettingsScreen
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.features.shell.components.StagePlaylistMenu
import tv.own.owntv.features.sports.MatchScoreLine
import tv.own.owntv.features.sports.SportsHubScreen
import tv.own.owntv.features.sports.SportsPlayback
import tv.own.owntv.features.update.UpdateStatusToast
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngine
import tv.own.owntv.player.PlaybackEngines
import tv.own.owntv.player.PlaybackSession
import tv.own.owntv.player.SleepTimer
import tv.own.owntv.core.settings.RemoteShortcutAction
import tv.own.owntv.core.subtitles.SubtitleController
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import tv.own.owntv.player.PlayItem
import tv.own.owntv.ui.components.InAppToast
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.rememberInAppToast
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** The rail's sections, in order; Settings opens from More. */
private val railSections = MainSection.entries.filter { it != MainSection.SETTINGS }

/**
 * The shell, shown once a profile is loaded. [vm] holds the open section, the profile, its
 * playlists and the rail's counts and lines; the callbacks change them. [profiles] are offered by
 * the avatar's profile picker, and [onExit] closes the app.
 */
@Composable
fun OwnTVShell(
    vm: ShellViewModel,
    onSelectSection: (MainSection) -> Unit,
    onSetAvatar: (Int) -> Unit,
    onClearCustomAvatar: () -> Unit,
    onSetUiZoom: (Int) -> Unit,
    onSetFontCustomization: (FontCustomization) -> Unit,
    onSetActivePlaylist: (Long) -> Unit,
    profiles: List<ProfileEntity>,
    onSwitchProfile: (ProfileEntity) -> Unit,
    onExit: () -> Unit,
) {
    val selectedSection by vm.selectedSection.collectAsStateWithLifecycle()
    val profile by vm.profile.collectAsStateWithLifecycle()
    val playlists by vm.playlists.collectAsStateWithLifecycle()
    val playlistNames by vm.playlistNames.collectAsStateWithLifecycle()
    val activePlaylist by vm.activePlaylist.collectAsStateWithLifecycle()
    val railCounts by vm.railCounts.collectAsStateWithLifecycle()
    val railDetails by vm.railDetails.collectAsStateWithLifecycle()

    val player: OwnTVPlayer = koinInject()
    val settingsRepo: SettingsRepository = koinInject()
    val reminderManager: ReminderManager = koinInject()
    val sportsPlayback: SportsPlayback = koinInject()
    val streamRegistry: OpenStreamRegistry = koinInject()
    val catalogDao: CatalogDao = koinInject()
    val scope = rememberCoroutineScope()
    val liveVm: LiveViewModel = koinViewModel()
    val epgVm: EpgViewModel = koinViewModel()
    val searchVm: SearchViewModel = koinViewModel()
    val engines: PlaybackEngines = koinInject()
    val subtitleController: SubtitleController = koinInject()
    val playbackSession: PlaybackSession = koinInject()
    val sleepTimer: SleepTimer = koinInject()

    val focusedLayer = remember { mutableStateOf(ShellLayer.SIDEBAR) }
    val showExit = remember { mutableStateOf(false) }
    val showAvatarPicker = remember { mutableStateOf(false) }
    val showProfilePicker = remember { mutableStateOf(false) }
    val showPlaylistPicker = remember { mutableStateOf(false) }
    val playerMode = remember { mutableStateOf(PlayerMode.NONE) }
    val restoreFocus = remember { mutableStateOf(false) }
    val zapSource = remember { mutableStateOf<MainSection?>(null) }
    val searchReturn = remember { mutableStateOf<MainSection?>(null) }
    val playlistPillBounds = remember { mutableStateOf<Rect?>(null) }
    val sportsEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val moreEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val homeEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val vodEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val downloadsEntry = remember { mutableStateOf<() -> Boolean>({ false }) }
    val settingsStart = remember { mutableStateOf(SettingsStart()) }
    val openEpgAdd = remember { mutableStateOf(false) }
    val goalToast = remember { mutableStateOf<MatchAlert?>(null) }
    val restoreNoticeDismissed = remember { mutableStateOf(false) }
    val updateToastDone = remember { mutableStateOf(false) }
    val showChangelog = remember { mutableStateOf(false) }
    val railFocus = remember { FocusRequester() }
    val playerFocus = remember { FocusRequester() }
    val toast = rememberInAppToast()
    val trendingSearchActive = remember { mutableStateOf(false) }
    val restoreTrendingSearchFocus = remember { mutableStateOf(false) }
    val shortcutKeyCode = remember { mutableStateOf(0) }
    val shortcutHoldJob = remember { mutableStateOf<Job?>(null) }
    val shortcutLongFired = remember { mutableStateOf(false) }
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val remoteShortcutsEnabled = settingsRepo.remoteShortcutsEnabled.collectAsStateWithLifecycle()
    val remoteShortcutBindings = settingsRepo.remoteShortcutBindings.collectAsStateWithLifecycle()
    val previewChannel = liveVm.previewChannel.collectAsStateWithLifecycle()
    val timeshiftStartMs by liveVm.timeshiftStartMs.collectAsStateWithLifecycle()
    val timeshifted = rememberUpdatedState(timeshiftStartMs != null)
    val timeline by liveVm.timelineProgrammes.collectAsStateWithLifecycle()

    val playing by player.current.collectAsStateWithLifecycle()
    val reminderMode = settingsRepo.reminderMode.collectAsStateWithLifecycle()
    val dueReminders by reminderManager.due.collectAsStateWithLifecycle(emptyList())
    val budgetRefusedAt by streamRegistry.budgetRefusedAt.collectAsStateWithLifecycle()
    val incompleteRestore by settingsRepo.incompleteRestore.collectAsStateWithLifecycle()
    val sportsConfig by settingsRepo.sportsConfig.collectAsStateWithLifecycle()
    val updateState by koinInject<UpdateManager>().state.collectAsStateWithLifecycle()
    val online = rememberOnline()

    val focusRail: () -> Unit = { runCatching { railFocus.requestFocus() } }
    // Leaving the player stops it; a live channel is then shown in the list it was picked from.
    val leavePlayerIfPresent: () -> Unit = {
        if (playerMode.value != PlayerMode.NONE) {
            playerMode.value = PlayerMode.NONE
            liveVm.hideCategoryBrowser()
            liveVm.onFullscreenExited()
            player.stop()
            subtitleController.clear()
            restoreFocus.value = true
        }
    }
    fun fullscreen(source: MainSection) {
        zapSource.value = source
        restoreFocus.value = false
        playerMode.value = PlayerMode.FULLSCREEN
    }
    // The plainest player: the address computed from the entity, played fullscreen.
    fun openFullscreen(item: PlayItem, source: MainSection) {
        player.play(item)
        fullscreen(source)
    }
    fun playChannel(channel: ChannelEntity, source: MainSection, zap: List<ChannelEntity>? = null) {
        liveVm.ensurePlaying(channel, zap)
        fullscreen(source)
    }
    fun playMovie(movie: MovieEntity, source: MainSection) {
        val url = movie.streamUrl ?: return
        openFullscreen(PlayItem(url, MediaType.MOVIE, movie.id, movie.name, movie.sourceId), source)
    }
    // A match with no channel waits on the Sports hub; otherwise its first channel plays.
    val switchToMatch: (Match) -> Unit = { match ->
        scope.launch {
            val options = sportsPlayback.channelsFor(match)
            if (options.isEmpty()) {
                leavePlayerIfPresent()
                sportsPlayback.pendingMatch.value = match to null
                onSelectSection(MainSection.SPORTS)
            } else {
                sportsPlayback.start(match, options)
                zapSource.value = MainSection.SPORTS
                playerMode.value = PlayerMode.FULLSCREEN
            }
        }
    }
    fun playEpisode(seriesId: Long, episodeId: Long, startMs: Long) {
        scope.launch {
            val episode = catalogDao.episode(episodeId) ?: return@launch
            val url = episode.streamUrl ?: return@launch
            player.play(PlayItem(url, MediaType.SERIES, episode.id, episode.name, seriesId = seriesId), startMs)
            zapSource.value = selectedSection
            playerMode.value = PlayerMode.FULLSCREEN
        }
    }
    // Watching a reminder dismisses it, then tunes its channel.
    fun playMovieById(id: Long, startMs: Long) {
        scope.launch {
            val movie = catalogDao.movieById(id) ?: return@launch
            val url = movie.streamUrl ?: return@launch
            player.play(PlayItem(url, MediaType.MOVIE, movie.id, movie.name, movie.sourceId), startMs)
            fullscreen(selectedSection)
        }
    }
    val watchReminder: (ReminderEntity) -> Unit = { reminder ->
        scope.launch {
            reminderManager.dismiss(reminder.id)
            if (liveVm.ensurePlayingByIdAsync(reminder.channelId)) fullscreen(MainSection.LIVE_TV)
        }
    }
    val dockedEngine: PlaybackEngine = engines.forType(playing?.type ?: MediaType.LIVE)
    val dockedZap: ((Int) -> Unit)? = if (zapSource.value == MainSection.LIVE_TV) liveVm::zap else null
    val openSection: (MainSection) -> Unit = { section ->
        openShortcutSection(
            section, leavePlayerIfPresent, epgVm, searchVm, playerMode, previewChannel, restoreFocus,
            trendingSearchActive, restoreTrendingSearchFocus, onSelectSection, scope, focusRail,
        )
    }
    val enterAudioMode: () -> Unit = {
        player.enterAudioOnly()
        playerMode.value = PlayerMode.AUDIO
    }
    val dispatchRemoteShortcut: (RemoteShortcutAction) -> Unit = { action ->
        onShortcutAction(
            action = action,
            openShortcutSection = openSection,
            playlists = playlists,
            playerMode = playerMode,
            zapSource = zapSource,
            dockedEngine = dockedEngine,
            showPlaylistPicker = showPlaylistPicker,
            liveVm = liveVm,
            timeshifted = timeshifted,
            // Continue-watching comes with Home.
            continueLastWatched = {},
            enterNowPlaying = { if (playerMode.value == PlayerMode.FULLSCREEN) runCatching { playerFocus.requestFocus() } },
            expandPlayer = { playerMode.value = PlayerMode.FULLSCREEN },
            toAudioMode = enterAudioMode,
            leavePlayerIfPresent = leavePlayerIfPresent,
        )
    }
    val remoteShortcutKeys = RemoteShortcutKeyHandler(
        backDispatcher, dockedEngine, dockedZap, remoteShortcutBindings, remoteShortcutsEnabled,
        shortcutKeyCode, shortcutHoldJob, shortcutLongFired, scope, dispatchRemoteShortcut, playerMode,
    )
    val stopForSleep = rememberUpdatedState(leavePlayerIfPresent)
    DisposableEffect(sleepTimer) { sleepTimerEffect(sleepTimer, stopForSleep) }
    DisposableEffect(playbackSession, liveVm) { playbackSessionEffect(playbackSession, liveVm, this) }
    val catchupUnavailable = stringResource(R.string.live_catchup_unavailable)
    LaunchedEffect(liveVm) { collectCatchupUnavailable(liveVm, toast, catchupUnavailable) }
    val sectionEntry: (MainSection) -> (() -> Boolean)? = { section ->
        when (section) {
            MainSection.SPORTS -> sportsEntry.value
            MainSection.MORE -> moreEntry.value
            MainSection.HOME -> homeEntry.value
            MainSection.MOVIES, MainSection.SERIES -> vodEntry.value
            MainSection.DOWNLOADS -> downloadsEntry.value
            else -> null
        }
    }

    BackHandler {
        handleBack(
            layer = focusedLayer,
            playerMode = playerMode,
            showAvatarPicker = showAvatarPicker,
            showPlaylistPicker = showPlaylistPicker,
            showExit = showExit,
            selectedSection = selectedSection,
            restoreFocus = restoreFocus,
            searchReturn = searchReturn,
            onSelectSection = onSelectSection,
            focusRail = focusRail,
            leavePlayerIfPresent = leavePlayerIfPresent,
        )
    }

    // Due reminders: switch to, announce or ask about the first one, as the setting says.
    val dueReminder = dueReminders.firstOrNull()
    val reminderText = dueReminder?.let { stringResource(R.string.shell_reminder_now, it.title) }
    LaunchedEffect(dueReminder?.id) {
        handleDueReminder(dueReminder, watchReminder, reminderText, toast, reminderManager, reminderMode)
    }
    // Goal alerts come while a live channel plays; each shows for a while.
    val isTunedLive = playerMode.value != PlayerMode.NONE && playing?.type == MediaType.LIVE
    LaunchedEffect(isTunedLive) { collectGoalToasts(isTunedLive, sportsPlayback, goalToast) }
    LaunchedEffect(goalToast.value) { clearGoalToastAfterDelay(goalToast) }
    val budgetText = stringResource(R.string.shell_budget_refused)
    LaunchedEffect(budgetRefusedAt) { if (budgetRefusedAt > 0L) toast.show(budgetText) }
    LaunchedEffect(updateState) { if (updateState is UpdateManager.State.Checking) updateToastDone.value = false }
    LaunchedEffect(Unit) {
        focusRail()
        // Onboarding's "add a guide" opens the guide sources in Settings.
        if (PendingShellRequest.addEpg) {
            PendingShellRequest.addEpg = false
            openEpgAdd.value = true
            onSelectSection(MainSection.SETTINGS)
        }
    }
    LaunchedEffect(playerMode.value) {
        when {
            playerMode.value == PlayerMode.FULLSCREEN -> runCatching { playerFocus.requestFocus() }
            restoreFocus.value -> {
                restoreFocus.value = false
                focusRail()
            }
        }
    }

    Box(Modifier.fillMaxSize().onPreviewKeyEvent(remoteShortcutKeys)) {
        Column(Modifier.fillMaxSize()) {
            if (!online) OfflineBanner()
            Row(Modifier.fillMaxSize()) {
                ShellRail(
                    selectedSection = selectedSection,
                    railCounts = railCounts,
                    railDetails = railDetails,
                    profile = profile,
                    playlistLabel = activePlaylist?.let { playlistNames[it.id] }.orEmpty(),
                    showPlaylistPill = playlists.size > 1,
                    railFocus = railFocus,
                    onLayer = { focusedLayer.value = it },
                    onSelect = { section ->
                        if (section == MainSection.SEARCH) searchReturn.value = null
                        handleSectionSelected(
                            searchVm, onSelectSection, trendingSearchActive, restoreTrendingSearchFocus,
                            playerMode, previewChannel, epgVm, restoreFocus, section,
                        )
                    },
                    onEnter = { section -> sectionEntry(section)?.invoke() == true },
                    onAvatar = { showProfilePicker.value = true },
                    onAvatarLong = { showAvatarPicker.value = true },
                    onPlaylistPill = { showPlaylistPicker.value = true },
                    playlistPillBounds = playlistPillBounds,
                )
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    when (selectedSection) {
                        MainSection.SPORTS -> SportsHubScreen(
                            vm = koinViewModel(),
                            onOpenMatch = switchToMatch,
                            onPlayChannel = { channel, channels -> playChannel(channel, MainSection.SPORTS, channels) },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            onEntryHook = { sportsEntry.value = it },
                            contentStart = 48.mpx,
                        )
                        MainSection.SEARCH -> SearchScreen(
                            onOpenChannel = { playChannel(it, MainSection.SEARCH) },
                            vm = searchVm,
                            onOpenMovie = { playMovie(it, MainSection.SEARCH) },
                            onOpenSeries = {
                                searchReturn.value = MainSection.SERIES
                                onSelectSection(MainSection.SERIES)
                            },
                        )
                        MainSection.HOME -> HomeScreen(
                            onPlayMovie = ::playMovieById,
                            onPlayEpisode = ::playEpisode,
                            onPlayChannel = { id, channels ->
                                scope.launch { if (liveVm.ensurePlayingByIdAsync(id, channels)) fullscreen(MainSection.HOME) }
                            },
                            onActivateTrending = { item, onUnavailable ->
                                when (item) {
                                    is TrendingHomeItem.Movie -> if (item.movie.streamUrl != null) playMovie(item.movie, MainSection.HOME) else onUnavailable()
                                    is TrendingHomeItem.Series -> onSelectSection(MainSection.SERIES)
                                }
                            },
                            onOpenTrendingSearch = { query ->
                                searchVm.setQuery(query)
                                trendingSearchActive.value = true
                                onSelectSection(MainSection.SEARCH)
                            },
                            onOpenMovie = { onSelectSection(MainSection.MOVIES) },
                            onOpenSeries = { onSelectSection(MainSection.SERIES) },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            onEntryHook = { homeEntry.value = it },
                        )
                        MainSection.MOVIES -> MoviesScreen(
                            onFullscreen = { fullscreen(MainSection.MOVIES) },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            onEntryHook = { vodEntry.value = it },
                        )
                        MainSection.SERIES -> SeriesScreen(
                            onFullscreen = { fullscreen(MainSection.SERIES) },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            restoreFocus = restoreFocus.value && playerMode.value == PlayerMode.NONE,
                            onRestored = { restoreFocus.value = false },
                            onEntryHook = { vodEntry.value = it },
                        )
                        MainSection.LIVE_TV -> LiveScreen(onOpenPlayer = { fullscreen(MainSection.LIVE_TV) }, vm = liveVm)
                        MainSection.EPG -> GuideScreen(
                            onWatchChannel = { channel ->
                                liveVm.watchFromGuide(channel)
                                // With the external player on, the other app plays it.
                                if (!liveVm.externalPlayerOn.value) fullscreen(MainSection.EPG)
                            },
                            onCatchup = { channel, programme ->
                                liveVm.playCatchupProgramme(channel, programme)
                                fullscreen(MainSection.EPG)
                            },
                            vm = epgVm,
                        )
                        MainSection.MORE -> MoreScreen(
                            profileName = profile?.name.orEmpty(),
                            playlistLabel = activePlaylist?.let { playlistNames[it.id] }.orEmpty(),
                            avatarId = profile?.avatarId ?: -1,
                            avatarPath = profile?.picturePath.orEmpty(),
                            onSwitchProfile = { showProfilePicker.value = true },
                            onPickAvatar = { showAvatarPicker.value = true },
                            onOpenSettings = { group, search -> openSettings(onSelectSection, settingsStart, group, search) },
                            onPlayChannel = { id -> scope.launch { catalogDao.channel(id)?.let { playChannel(it, MainSection.MORE) } } },
                            onPlayMovie = ::playMovieById,
                            onPlayEpisode = ::playEpisode,
                            onOpenSeries = { onSelectSection(MainSection.SERIES) },
                            onChildFocused = { focusedLayer.value = ShellLayer.CONTENT },
                            onEntryHook = { moreEntry.value = it },
                            restoreFocus = restoreFocus.value && playerMode.value == PlayerMode.NONE,
                            onRestored = { restoreFocus.value = false },
                        )
                        MainSection.SETTINGS -> SettingsScreen(
                            start = settingsStart.value,
                            openEpgAdd = openEpgAdd.value,
                            onEpgAddHandled = { openEpgAdd.value = false },
                        )
                        MainSection.DOWNLOADS -> DownloadsScreen(onEntryHook = { downloadsEntry.value = it })
                    }
                }
            }
        }

        when (playerMode.value) {
            PlayerMode.FULLSCREEN -> {
                val live = playing?.type == MediaType.LIVE
                val vodKind by engines.vod.collectAsStateWithLifecycle()
                val resumeAt by liveVm.timeshiftResumeAt.collectAsStateWithLifecycle()
                val forceMpv by liveVm.forceMpv.collectAsStateWithLifecycle()
                val liveActions = remember(liveVm) { liveOverlayActions(liveVm) }
                val subtitleFailed = stringResource(R.string.overlay_subtitle_failed)
                FullscreenPlayerOverlay(
                    playing = playing,
                    programmes = if (live) timeline else emptyList(),
                    // Read after the VOD engine kind, so toggling it shows the other engine.
                    engine = vodKind.let { engines.forType(playing?.type ?: MediaType.LIVE) },
                    live = liveActions.takeIf { live },
                    timeshiftStartMs = timeshiftStartMs.takeIf { live },
                    timeshiftResumeAt = resumeAt.takeIf { live },
                    forceMpv = forceMpv,
                    subtitleDir = localSubtitleDir(LocalContext.current),
                    onLoadSubtitle = { scope.launch { applySubtitleFile(subtitleController, it, toast, subtitleFailed) } },
                    onToggleVodEngine = player::toggleVodEngine,
                    onMiniPlayer = { playerMode.value = PlayerMode.MINI },
                    onAudioOnly = enterAudioMode,
                    modifier = Modifier.focusRequester(playerFocus),
                )
            }
            PlayerMode.MINI -> {
                val miniSize = settingsRepo.miniPlayerSizePct.collectAsStateWithLifecycle()
                val miniPos by settingsRepo.miniPlayerPosition.collectAsStateWithLifecycle()
                MiniPlayer(
                    playing = playing,
                    engine = dockedEngine,
                    sizePct = miniSize.value,
                    position = MiniPlayerPosition.fromName(miniPos),
                    onExpand = { playerMode.value = PlayerMode.FULLSCREEN },
                    onCycleSize = { scope.launch { cycleMiniPlayerSize(settingsRepo, miniSize) } },
                    onMove = { scope.launch { setMiniPlayerPosition(settingsRepo, MiniPlayerPosition.fromName(miniPos)) } },
                )
            }
            PlayerMode.AUDIO -> {
                val favourites by liveVm.favoriteIds.collectAsStateWithLifecycle()
                val live = playing?.type == MediaType.LIVE
                AudioModeBar(
                    engine = dockedEngine,
                    title = playing?.title.orEmpty(),
                    isLive = live,
                    zap = dockedZap,
                    favActive = live && playing?.itemId?.let(favourites::contains) == true,
                    onToggleFavourite = { liveVm.playingChannel.value?.let(liveVm::toggleFavorite) },
                    onExpandVideo = { playerMode.value = PlayerMode.FULLSCREEN },
                    onExit = leavePlayerIfPresent,
                )
            }
            PlayerMode.NONE -> Unit
        }

        goalToast.value?.let { alert ->
            GoalToast(alert, sportsPlayback, sportsConfig.spoilerFree) {
                goalToast.value = null
                switchToMatch(alert.match)
            }
        }
        incompleteRestore?.takeUnless { restoreNoticeDismissed.value }?.let { marker ->
            RestoreNotice(marker) {
                restoreNoticeDismissed.value = true
                scope.launch { dismissRestoreNotice(settingsRepo) }
            }
        }
        if (updateState != UpdateManager.State.Idle && !updateToastDone.value) {
            UpdateStatusToast(
                onDone = { updateToastDone.value = true },
                onViewChangelog = { showChangelog.value = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(32.mpx),
            )
        }
        InAppToast(toast)
    }

    if (showChangelog.value) {
        (updateState as? UpdateManager.State.Available)?.let { available ->
            val updates: UpdateManager = koinInject()
            StagePopup(
                onDismiss = { showChangelog.value = false },
                title = stringResource(R.string.update_available),
                subtitle = available.info.version,
            ) {
                Text(available.info.notes, color = StageColors.body, style = stageText(18, 500))
                Spacer(Modifier.height(18.mpx))
                StageButton(stringResource(R.string.shell_update_download), onClick = {
                    showChangelog.value = false
                    updates.download()
                })
            }
        } ?: run { showChangelog.value = false }
    }
    if (reminderMode.value == SettingsRepository.ReminderMode.ASK && dueReminder != null && reminderText != null) {
        StageConfirm(
            title = reminderText,
            body = stringResource(R.string.shell_reminder_body),
            confirmLabel = stringResource(R.string.shell_reminder_watch),
            onConfirm = { watchReminder(dueReminder) },
            onCancel = { scope.launch { dismissReminder(reminderManager, dueReminder) } },
        )
    }
    if (showPlaylistPicker.value) {
        StagePlaylistMenu(
            playlists = playlists,
            activePlaylistId = activePlaylist?.id ?: 0L,
            label = activePlaylist?.let { playlistNames[it.id] }.orEmpty(),
            anchorBounds = playlistPillBounds.value,
            onSelect = { onSetActivePlaylist(it.id) },
            onDismiss = { showPlaylistPicker.value = false },
            names = playlistNames,
        )
    }
    if (showProfilePicker.value) {
        StagePopup(onDismiss = { showProfilePicker.value = false }, title = stringResource(R.string.shell_profiles_title)) {
            profiles.forEach { p ->
                StageMenuItem(
                    title = p.name,
                    onClick = {
                        showProfilePicker.value = false
                        if (p.id != profile?.id) onSwitchProfile(p)
                    },
                    isSelected = p.id == profile?.id,
                    selectedLabel = if (p.id == profile?.id) "✓" else null,
                )
            }
        }
    }
    if (showAvatarPicker.value) {
        StagePopup(onDismiss = { showAvatarPicker.value = false }, title = stringResource(R.string.shell_avatar_title)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
                repeat(AVATAR_COUNT) { id ->
                    StageSurface(
                        onClick = {
                            showAvatarPicker.value = false
                            onSetAvatar(id)
                            // A built-in avatar replaces the profile's own picture.
                            if (profile?.picturePath != null) onClearCustomAvatar()
                        },
                        radius = 30.mpx,
                        modifier = Modifier.size(60.mpx),
                        selected = profile?.avatarId == id,
                        contentAlignment = Alignment.Center,
                    ) { OwnTVAvatar(id, Modifier.size(48.mpx)) }
                }
            }
        }
    }
    if (showExit.value) {
        StageConfirm(
            title = stringResource(R.string.shell_exit_title),
            body = stringResource(R.string.shell_exit_body),
            confirmLabel = stringResource(R.string.shell_exit_confirm),
            onConfirm = {
                showExit.value = false
                player.stop()
                onExit()
            },
            onCancel = { showExit.value = false },
            destructive = true,
        )
    }
}

private fun openShortcutSection(
    section: MainSection,
    leavePlayerIfPresent: () -> Unit,
    epgVm: EpgViewModel,
    searchVm: SearchViewModel,
    playerMode: MutableState<PlayerMode>,
    previewChannel: State<ChannelEntity?>,
    restoreFocus: MutableState<Boolean>,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    onSelectSection: (MainSection) -> Unit,
    scope: CoroutineScope,
    focusRail: () -> Unit,
) {
    // Only fullscreen is collapsed; a mini or audio player stays up while the section changes.
    if (playerMode.value == PlayerMode.FULLSCREEN) {
        leavePlayerIfPresent()
    }
    when (section) {
        MainSection.EPG -> {
            // Carry the previewed channel into the Guide.
            previewChannel.value?.let(epgVm::noteChannelTuned)
            // The Guide always opens unfiltered, whatever query or category was set before.
            epgVm.setQuery("")
            epgVm.setCategoryFilter(null)
            restoreFocus.value = true
        }
        MainSection.SEARCH -> {
            // Search always opens with an empty query and both trending flags off.
            searchVm.setQuery("")
            trendingSearchActive.value = false
            restoreTrendingSearchFocus.value = false
        }
        else -> Unit
    }
    // Selection happens after the per-section resets, so the section opens with its cleared state.
    onSelectSection(section)
    // Every section except the Guide asks for rail focus in a launched coroutine, which runs after
    // this handler returns; the Guide relies on restoreFocus set above instead.
    if (section != MainSection.EPG) {
        scope.launch { focusRail() }
    }
}

/**
 * Only the size of playlists is read, so its element type does not matter.
 */
private fun onShortcutAction(
    action: RemoteShortcutAction,
    openShortcutSection: (MainSection) -> Unit,
    playlists: List<*>,
    playerMode: MutableState<PlayerMode>,
    zapSource: MutableState<MainSection?>,
    dockedEngine: PlaybackEngine,
    showPlaylistPicker: MutableState<Boolean>,
    liveVm: LiveViewModel,
    timeshifted: State<Boolean>,
    continueLastWatched: () -> Unit,
    enterNowPlaying: () -> Unit,
    expandPlayer: () -> Unit,
    toAudioMode: () -> Unit,
    leavePlayerIfPresent: () -> Unit,
) {
    when (action) {
        RemoteShortcutAction.OPEN_HOME -> openShortcutSection(MainSection.HOME)
        RemoteShortcutAction.OPEN_LIVE_TV -> openShortcutSection(MainSection.LIVE_TV)
        RemoteShortcutAction.OPEN_MOVIES -> openShortcutSection(MainSection.MOVIES)
        RemoteShortcutAction.OPEN_SERIES -> openShortcutSection(MainSection.SERIES)
        RemoteShortcutAction.OPEN_GUIDE -> openShortcutSection(MainSection.EPG)
        RemoteShortcutAction.OPEN_SEARCH -> openShortcutSection(MainSection.SEARCH)
        // The profile-switcher action does nothing here.
        RemoteShortcutAction.OPEN_PROFILE_SWITCHER -> {}
        RemoteShortcutAction.OPEN_PLAYLIST_SWITCHER -> {
            if (playerMode.value == PlayerMode.FULLSCREEN) {
                leavePlayerIfPresent()
            }
            // With zero or one playlist a fullscreen player is still left, but no picker opens.
            if (playlists.size > 1) showPlaylistPicker.value = true
        }
        RemoteShortcutAction.OPEN_SETTINGS -> openShortcutSection(MainSection.SETTINGS)
        RemoteShortcutAction.OPEN_DOWNLOADS -> openShortcutSection(MainSection.DOWNLOADS)
        RemoteShortcutAction.CONTINUE_LAST_WATCHED -> continueLastWatched()
        RemoteShortcutAction.FOCUS_NOW_PLAYING -> enterNowPlaying()
        RemoteShortcutAction.EXPAND_NOW_PLAYING -> {
            // Expanding applies only from MINI or AUDIO; in FULLSCREEN or NONE the action is
            // ignored.
            if (playerMode.value == PlayerMode.MINI ||
                playerMode.value == PlayerMode.AUDIO
            ) expandPlayer()
        }
        RemoteShortcutAction.ENTER_MINI_PLAYER -> {
            if (playerMode.value == PlayerMode.FULLSCREEN) leavePlayerIfPresent()
        }
        RemoteShortcutAction.ENTER_AUDIO_MODE -> {
            // Audio mode is entered only from FULLSCREEN or MINI.
            if (playerMode.value == PlayerMode.FULLSCREEN ||
                playerMode.value == PlayerMode.MINI
            ) toAudioMode()
        }
        RemoteShortcutAction.PLAY_PAUSE -> {
            // Play/pause goes to the docked engine in any mode except NONE.
            if (playerMode.value != PlayerMode.NONE) {
                dockedEngine.togglePlayPause()
            }
        }
        RemoteShortcutAction.PREVIOUS_CHANNEL -> {
            // Previous channel applies only while the active playback was started from Live TV, as
            // recorded in zapSource.
            if (playerMode.value != PlayerMode.NONE &&
                zapSource.value == MainSection.LIVE_TV
            ) liveVm.previousChannel()
        }
        RemoteShortcutAction.RETURN_TO_LIVE -> {
            // Besides coming from Live TV, the stream must be timeshifted; a stream already at the
            // live edge is left alone.
            if (playerMode.value != PlayerMode.NONE &&
                zapSource.value == MainSection.LIVE_TV &&
                timeshifted.value
            ) {
                liveVm.goToLive()
            }
        }

        // These actions are listed rather than covered by an else, so a newly added action must be
        // handled here before the when compiles.
        RemoteShortcutAction.OPEN_SUBTITLE_CONTROLS,
        RemoteShortcutAction.OPEN_AUDIO_CONTROLS,
        RemoteShortcutAction.OPEN_ASPECT_CONTROLS,
        RemoteShortcutAction.TOGGLE_PLAYBACK_INFO,
        RemoteShortcutAction.PAGE_TOWARD_FIRST,
        RemoteShortcutAction.PAGE_TOWARD_LAST,
        RemoteShortcutAction.JUMP_TO_FIRST,
        RemoteShortcutAction.JUMP_TO_LAST,
            -> Unit
    }
}

/**
 * Hooks the live "previous channel" action into the playback session while the
 * effect is active, and releases it again on dispose.
 */
private fun playbackSessionEffect(
    playbackSession: PlaybackSession,
    liveVm: LiveViewModel,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult = run {
    // Registration happens as soon as the effect body runs. The lambda captures liveVm, so it
    // calls previousChannel on the view model that was passed in when the effect started.
    playbackSession.setLivePrevious { liveVm.previousChannel() }
    // Passing null on dispose clears the callback, so the session stops holding the lambda and the
    // view model it captures once the effect leaves composition or restarts with new keys.
    disposableEffect.onDispose { playbackSession.setLivePrevious(null) }
}

/**
 * This returns whatever lambda the State holds at the moment of the call.
 */
private fun stopForSleepValue(
    stopForSleep: State<() -> Unit>
): () -> Unit = stopForSleep.value

private fun DisposableEffectScope.sleepTimerEffect(
    sleepTimer: SleepTimer,
    stopForSleep: State<() -> Unit>,
): DisposableEffectResult {
    // The lambda reads stopForSleep when the timer fires, not when it is registered, so replacing
    // the State's lambda takes effect without re-running this effect.
    sleepTimer.stopPlayback = { stopForSleepValue(stopForSleep).invoke() }
    return onDispose {
        // After disposal the timer holds no callback into this composition's state.
        sleepTimer.stopPlayback = null
    }
}

private fun handleSectionSelected(
    searchVm: SearchViewModel,
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    playerMode: MutableState<PlayerMode>,
    previewChannel: State<ChannelEntity?>,
    epgVm: EpgViewModel,
    restoreFocus: MutableState<Boolean>,
    section: MainSection,
) {
    // Sidebar: fresh search screen (no trending UI on entry).
    if (trendingSearchActive.value || section == MainSection.SEARCH) {
        searchVm.setQuery("")
        trendingSearchActive.value = false
        restoreTrendingSearchFocus.value = false
    }
    // This only runs when a player is open (mode is not NONE). If no preview channel is set,
    // nothing is reported to the guide, but restoreFocus is still set to true.
    if (section == MainSection.EPG && playerMode.value != PlayerMode.NONE) {
        previewChannel.value?.let(epgVm::noteChannelTuned)
        restoreFocus.value = true
    }
    // Navigation comes last, so the new section already sees the cleared query and flags.
    onSelectSection(section)
}

/** Opens Settings at [group] (or its search), as More's rows ask. */
private fun openSettings(
    onSelectSection: (MainSection) -> Unit,
    settingsStart: MutableState<SettingsStart>,
    group: Int? = null,
    search: Boolean = false,
) {
    // The defaults, group null and search false, are stored in SettingsStart as they are, and
    // Settings reads them once it is selected.
    settingsStart.value = SettingsStart(group, search)
    onSelectSection(MainSection.SETTINGS)
}

/** Built-in avatars the picker offers (OwnTVAvatar's colours). */
private const val AVATAR_COUNT = 10

@Composable
private fun ShellRail(
    selectedSection: MainSection,
    railCounts: Map<MainSection, Int>,
    railDetails: RailDetails,
    profile: ProfileEntity?,
    playlistLabel: String,
    showPlaylistPill: Boolean,
    railFocus: FocusRequester,
    onLayer: (ShellLayer) -> Unit,
    onSelect: (MainSection) -> Unit,
    onEnter: (MainSection) -> Boolean,
    onAvatar: () -> Unit,
    onAvatarLong: () -> Unit,
    onPlaylistPill: () -> Unit,
    playlistPillBounds: MutableState<Rect?>,
) {
    Column(
        Modifier
            .width(300.mpx)
            .fillMaxHeight()
            .background(StageColors.wash.copy(alpha = 0.6f))
            .padding(horizontal = 16.mpx, vertical = 24.mpx)
            .onFocusChanged { onLayer(if (it.hasFocus) ShellLayer.SIDEBAR else ShellLayer.CONTENT) },
        verticalArrangement = Arrangement.spacedBy(6.mpx),
    ) {
        StageSurface(onClick = onAvatar, onLongClick = onAvatarLong, radius = 18.mpx, modifier = Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(10.mpx),
                horizontalArrangement = Arrangement.spacedBy(12.mpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OwnTVAvatar(profile?.avatarId ?: -1, Modifier.size(40.mpx), pictureUrl = profile?.picturePath)
                Text(profile?.name.orEmpty(), style = stageText(19, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (showPlaylistPill) {
            StagePill(
                text = playlistLabel,
                onClick = onPlaylistPill,
                modifier = Modifier.onGloballyPositioned { playlistPillBounds.value = it.boundsInRoot() },
                trailing = OwnTVIcon.CHEVRON_DOWN,
            )
        }
        Spacer(Modifier.height(8.mpx))
        railSections.forEach { section ->
            val selected = section == selectedSection
            StageSurface(
                onClick = { onSelect(section) },
                radius = 18.mpx,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (selected) Modifier.focusRequester(railFocus) else Modifier)
                    .onPreviewKeyEvent { e ->
                        e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight && onEnter(section)
                    },
                selected = false,
                contentAlignment = Alignment.CenterStart,
            ) { focused ->
                Row(
                    Modifier.padding(horizontal = 14.mpx, vertical = 10.mpx),
                    horizontalArrangement = Arrangement.spacedBy(14.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OwnTVIcon(sectionIcon(section), if (selected && !focused) StageColors.accentSoft else StageColors.text, Modifier.size(24.mpx))
                    Column(Modifier.weight(1f)) {
                        Text(
                            sectionLabel(section),
                            color = if (focused) Color.Unspecified else if (selected) StageColors.text else StageColors.itemText,
                            style = stageText(19, 700),
                            maxLines = 1,
                        )
                        railDetail(section, railDetails)?.let {
                            Text(it, style = stageText(14, 500), maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (focused) Color.Unspecified else StageColors.dim)
                        }
                    }
                    railCounts[section]?.takeIf { it > 0 }?.let {
                        Text(it.toString(), style = stageText(15, 700), color = if (focused) Color.Unspecified else StageColors.dim)
                    }
                }
            }
        }
    }
}

@Composable
private fun sectionLabel(section: MainSection): String = stringResource(
    when (section) {
        MainSection.HOME -> R.string.shell_nav_home
        MainSection.LIVE_TV -> R.string.common_nav_live_tv
        MainSection.EPG -> R.string.shell_nav_guide
        MainSection.MOVIES -> R.string.shell_nav_movies
        MainSection.SERIES -> R.string.common_nav_series
        MainSection.SPORTS -> R.string.sports_title
        MainSection.SEARCH -> R.string.shell_nav_search
        MainSection.DOWNLOADS -> R.string.shell_nav_downloads
        MainSection.MORE -> R.string.shell_nav_more
        MainSection.SETTINGS -> R.string.common_nav_settings
    },
)

private fun sectionIcon(section: MainSection): OwnTVIcon = when (section) {
    MainSection.HOME -> OwnTVIcon.SPARKLE
    MainSection.LIVE_TV -> OwnTVIcon.LIVE_TV
    MainSection.EPG -> OwnTVIcon.EPG
    MainSection.MOVIES -> OwnTVIcon.MOVIES
    MainSection.SERIES -> OwnTVIcon.SERIES
    MainSection.SPORTS -> OwnTVIcon.STAR
    MainSection.SEARCH -> OwnTVIcon.LIST
    MainSection.DOWNLOADS -> OwnTVIcon.DOWNLOADS
    MainSection.MORE -> OwnTVIcon.PROFILES
    MainSection.SETTINGS -> OwnTVIcon.SETTINGS
}

/** A goal alert: the match's score line and the scorer; picking it switches to the match. */
@Composable
private fun GoalToast(alert: MatchAlert, playback: SportsPlayback, spoilerFree: Boolean, onOpen: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        StageSurface(onClick = onOpen, radius = 20.mpx, modifier = Modifier.padding(32.mpx), contentModifier = Modifier.stageGlass(20.mpx)) {
            Column(Modifier.padding(18.mpx)) {
                MatchScoreLine(playback, alert.match, spoilerFree)
                Text(stringResource(R.string.shell_goal_scorer, alert.scorer), color = StageColors.muted, style = stageText(16, 600))
            }
        }
    }
}

/** Says a restore was left unfinished until dismissed. */
@Composable
private fun RestoreNotice(marker: String, onDismiss: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(32.mpx), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier.stageGlass(20.mpx).padding(18.mpx),
            horizontalArrangement = Arrangement.spacedBy(18.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.shell_restore_incomplete, marker), color = StageColors.text, style = stageText(18, 600))
            StageButton(stringResource(R.string.shell_restore_ok), onClick = onDismiss, compact = true)
        }
    }
}

/** Whether the device has a network, following its changes. */
@Composable
private fun rememberOnline(): Boolean {
    val context = LocalContext.current
    val online = remember { mutableStateOf(true) }
    DisposableEffect(context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                online.value = true
            }

            override fun onLost(network: Network) {
                online.value = cm?.activeNetwork != null
            }
        }
        if (cm != null) {
            online.value = cm.activeNetwork != null
            runCatching { cm.registerDefaultNetworkCallback(callback) }
        }
        onDispose { runCatching { cm?.unregisterNetworkCallback(callback) } }
    }
    return online.value
}

private inline fun handleBack(
    layer: MutableState<ShellLayer>,
    playerMode: MutableState<PlayerMode>,
    showAvatarPicker: MutableState<Boolean>,
    showPlaylistPicker: MutableState<Boolean>,
    showExit: MutableState<Boolean>,
    selectedSection: MainSection,
    restoreFocus: MutableState<Boolean>,
    searchReturn: MutableState<MainSection?>,
    onSelectSection: (MainSection) -> Unit,
    focusRail: () -> Unit,
    leavePlayerIfPresent: () -> Unit,
) {
    // The first matching branch wins. For example, with the player fullscreen and the exit dialog
    // shown, the first press only leaves the player and a second press hides the dialog.
    when {
        playerMode.value == PlayerMode.FULLSCREEN -> leavePlayerIfPresent()
        showAvatarPicker.value -> showAvatarPicker.value = false
        showPlaylistPicker.value -> showPlaylistPicker.value = false
        showExit.value -> showExit.value = false
        // Back from Settings returns to MORE and requests focus restoration.
        selectedSection == MainSection.SETTINGS -> {
            restoreFocus.value = true
            onSelectSection(MainSection.MORE)
        }
        // searchReturn holds the section that was reached from Search; back from its content goes
        // to Search, while back from the sidebar falls through.
        searchReturn.value == selectedSection &&
            layer.value != ShellLayer.SIDEBAR -> returnToSearch(onSelectSection, searchReturn)
        // From the sidebar, back asks to exit; from anywhere else it first moves focus to the
        // rail, so exiting takes two presses.
        layer.value == ShellLayer.SIDEBAR -> showExit.value = true
        else -> focusRail()
    }
}

private inline fun returnToSearch(
    onSelectSection: (MainSection) -> Unit,
    searchReturn: MutableState<MainSection?>,
) {
    // Cleared before selecting Search, so a later back press no longer matches the return branch.
    searchReturn.value = null
    onSelectSection(MainSection.SEARCH)
}


/*
 * Builds two pieces of shell text: a centred offline banner drawn on a glass surface, and the
 * optional detail line for a rail section. railDetail picks, for each section, the RailDetails
 * fields it needs and formats them through string resources. It returns null when that data is
 * absent, so the caller can leave the line out.
 */
/** Full-width glass banner with the offline message, centred. */
@Composable
private fun OfflineBanner() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .stageGlass(0.dp, true)
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.content_offline_banner),
            color = StageColors.text,
            style = stageText(size = 25, weight = 600),
        )
    }
}

/** Secondary detail line for a rail section, or null when there is nothing to show. */
@Composable
private fun railDetail(
    section: MainSection,
    d: RailDetails,
): String? {
    return when (section) {
        MainSection.LIVE_TV -> d.lastChannel?.let {
            stringResource(R.string.shell_rail_detail_last, it)
        }
        MainSection.MOVIES -> d.resumeMovie?.let {
            stringResource(R.string.shell_rail_detail_resume, it)
        }
        MainSection.SERIES -> d.episode?.let {
            // The season and episode pill is formatted first and placed inside the show string,
            // which is then wrapped in the resume or next template.
            val pill = stringResource(R.string.content_season_episode, it.season, it.episode)
            val show = stringResource(R.string.shell_rail_detail_episode, it.series, pill)
            stringResource(if (it.resume) R.string.shell_rail_detail_resume else R.string.shell_rail_detail_next, show)
        }
        // A count of zero gives null. A nonzero count still needs downloadProgress, because a null
        // progress leaves pct null and drops the line. The count is passed as both the plural
        // quantity and the first argument.
        MainSection.DOWNLOADS -> d.downloading.takeIf { it != 0 }?.let { n ->
            val pct = d.downloadProgress?.let {
                // The percent instance multiplies by 100, so a progress of 0.45 formats as 45% in
                // English, using the first configured locale.
                NumberFormat.getPercentInstance(LocalConfiguration.current.locales[0]).format(it)
            }
            pct?.let { p ->
                pluralStringResource(R.plurals.shell_rail_detail_downloads, n, n, p)
            }
        }
        // Only MORE always has a detail line, whatever RailDetails holds.
        MainSection.MORE -> stringResource(R.string.shell_rail_detail_more)
        else -> null // Other sections have no detail line.
    }
}
