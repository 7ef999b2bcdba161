/*
 * Shows one series' seasons and episodes and every menu and dialog opened from them. It reads the
 * view-model flows, works out the season order, the active season and the visible episode list,
 * and passes all of it to EpisodeBrowser. Local state flags each control one overlay composed
 * after the browser: the episode menu, details, sort picker, series menu, trailer, TMDb-name
 * dialog, subtitle popup and resume prompt. Clearing a flag closes its overlay. Several
 * LaunchedEffects place focus on load, on restore and after overlays close, waiting a frame or a
 * short delay so the focus targets exist first. Playback goes through startEpisode, which may ask
 * whether to resume before calling the view model.
 */
package tv.own.owntv.features.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.intl.Locale
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.content.EpisodeOrder
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.live.ProviderTags
import tv.own.owntv.core.model.ContentMenu
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.epg.GuideMenuHost
import tv.own.owntv.features.live.displayLabel
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.features.shell.components.MediaDetailsScreen
import tv.own.owntv.features.shell.components.VodOptionsMenu
import tv.own.owntv.features.subtitles.SubtitleDeletePopup
import tv.own.owntv.ui.components.InAppToast
import tv.own.owntv.ui.components.MenuAction
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.ResumeDialog
import tv.own.owntv.ui.components.SetTmdbNameDialog
import tv.own.owntv.ui.components.TrailerPlayerScreen
import tv.own.owntv.ui.components.rememberInAppToast
import tv.own.owntv.ui.format.localizedInteger
import tv.own.owntv.ui.theme.mpx

/**
 * Episode view of a series: season and episode lists plus the series and episode
 * menus and dialogs.
 */
@Composable
private fun EpisodeView(
    series: SeriesEntity,
    vm: SeriesViewModel,
    onFullscreen: () -> Unit,
    onChildFocused: () -> Unit,
    restoreFocus: Boolean,
    onRestored: () -> Unit,
    modifier: Modifier,
) {
    val downloadedMsg = stringResource(R.string.content_already_downloaded)
    // Toast texts are read here during composition because the menu lambdas that show them run
    // outside it and cannot call stringResource.
    val refetchingMsg = stringResource(R.string.content_refetching_tmdb)
    val researchingMsg = stringResource(R.string.content_researching_tmdb)
    // Each flow is collected with the lifecycle, so collection pauses while the screen is stopped,
    // and any new value recomposes this function.
    val episodes by vm.episodes.collectAsStateWithLifecycle()
    val loading by vm.episodesLoading.collectAsStateWithLifecycle()
    val failure by vm.episodesFailure.collectAsStateWithLifecycle()
    val favoriteIds by vm.favoriteIds.collectAsStateWithLifecycle()
    val episodeDownloads by vm.episodeDownloads.collectAsStateWithLifecycle()
    val selectedSeason by vm.selectedSeason.collectAsStateWithLifecycle()
    val lastPlayedEpisodeId by vm.lastPlayedEpisodeId.collectAsStateWithLifecycle()
    val selectedEpisode by vm.selectedEpisode.collectAsStateWithLifecycle()
    val selectedEpisodeMeta by vm.selectedEpisodeMeta.collectAsStateWithLifecycle()
    val selectedSeriesMeta by vm.selectedSeriesMeta.collectAsStateWithLifecycle()
    val railItems by vm.railItems.collectAsStateWithLifecycle()
    val metadataMode by vm.metadataMode.collectAsStateWithLifecycle()
    val episodeProgressMap by vm.episodeProgress.collectAsStateWithLifecycle()
    val completedEpisodeIds by vm.completedEpisodeIds.collectAsStateWithLifecycle()
    val hideWatched by vm.hideWatched.collectAsStateWithLifecycle()
    val seriesOrder by vm.seriesOrder.collectAsStateWithLifecycle()
    val nextUpEpisodeId by vm.nextUpEpisodeId.collectAsStateWithLifecycle()
    val episodeViewMode by vm.episodeViewMode.collectAsStateWithLifecycle()
    val episodeIsGrid = episodeViewMode == SettingsRepository.VodViewMode.GRID
    // There is one scroll state per layout, and both are always remembered; scrollEpisodes drives
    // only the one that matches episodeIsGrid.
    val epListScrollEpisodes: LazyListState = rememberLazyListState()
    val epGridScrollEpisodes = rememberLazyGridState()
    // Cached per-episode metadata for the season, keyed by episode id; the episode names, fallback
    // posters and menu stills below look it up.
    val seasonEpisodeMeta by vm.seasonEpisodeMeta.collectAsStateWithLifecycle()
    val episodeSeasonRowScrollEpisodes: LazyListState = rememberLazyListState()
    // These focus targets go to EpisodeBrowser as the selected card, the first card, the sort
    // button and the more button; the effects below request them after loading, restoring or
    // closing overlays.
    val episodeSelEpisodesEpisodes = remember { FocusRequester() }
    val episodeFirstEpFocus = remember { FocusRequester() }
    val episodeSortFocus = remember { FocusRequester() }
    val episodeMoreFocus = remember { FocusRequester() }
    // Set once initial focus has been placed, or skipped because of a restore, so the
    // initial-focus effect runs its body at most once even when its keys change.
    var episodesInitialFocused by remember { mutableStateOf(false) }
    // Episode the context menu is currently open for (null when closed).
    var episodeMenuFor by remember { mutableStateOf<EpisodeEntity?>(null) }
    // Episode whose TMDb details dialog is open (null when closed).
    var episodeDetailsFor by remember { mutableStateOf<EpisodeEntity?>(null) }
    // Downloaded-subtitle files linked to the episode the context menu is open for.
    var menuSubs by remember { mutableStateOf<List<LinkedSubtitle>>(emptyList()) }
    // While this is true the episode context menu is hidden; both the menu and the popup read
    // their episode from episodeMenuFor.
    var showEpisodeDeleteSubs by remember { mutableStateOf(false) }
    var showSorting by remember { mutableStateOf(false) }
    var seriesMenuOpen by remember { mutableStateOf(false) }
    // Records that the series-menu flow was entered, so the focus hand-off effect returns focus to
    // the more button only after that flow and never on first composition.
    var epFlowSeriesMenuOpen by remember { mutableStateOf(false) }
    // Trailer player (video key) and the TMDb series-details dialog.
    var trailerVideoKey by remember { mutableStateOf<String?>(null) }
    var showSeriesDetails by remember { mutableStateOf(false) }
    var showSetTmdbName by remember { mutableStateOf(false) }
    // Id of the episode whose context menu was opened last; it stays set after the menu closes so
    // the focus effects know a card should get focus back, and it is null until a menu has been
    // opened.
    var contextEpisodeId by remember { mutableStateOf<Long?>(null) }
    // Passed to EpisodeBrowser as contextFocus and requested when the episode menu or its details
    // dialog closes.
    val epokContextEpisodeFocus = remember { FocusRequester() }
    val toast = rememberInAppToast()

    // Scrolls whichever episode layout is active to [index].
    suspend fun scrollEpisodes(index: Int) {
        // scrollToItem jumps without animation and suspends, so every caller runs it inside a
        // coroutine and can request focus right after it.
        if (episodeIsGrid) epGridScrollEpisodes.scrollToItem(index) else epListScrollEpisodes.scrollToItem(index)
    }

    // Back closes the series through the view model instead of using the default back behaviour.
    BackHandler { vm.closeSeries() }

    // Tell the view model which series is shown.
    LaunchedEffect(series.id) {
        // Keyed on the id, so it runs once per series shown, not on each recomposition or when an
        // equal entity object is passed again.
        vm.onSeriesFocused(series)
    }

    // Cached series-level TMDb metadata, used only when it belongs to this series.
    val meta = selectedSeriesMeta
    // selectedSeriesMeta can still hold another series' metadata, so the id check keeps that
    // series' TMDb data out of this title and menu.
    val metaCache = meta?.takeIf { it.seriesId == series.id }?.cache
    val info = seriesTitleInfo(series, metaCache, metadataMode.tmdbWins)
    // Clean name of the series' provider folder; null when the folder isn't in the rail.
    val groupForCleanTitle =
        series.categoryId?.let { cid -> railItems.firstOrNull { it.key == LiveKey.Folder(cid) } }
    // The folder's display label is parsed with ProviderTags, and only the parsed name is kept as
    // the category line for the browser and the series menu.
    val cleanCategoryTitle = groupForCleanTitle?.let { ProviderTags.parse(it.displayLabel(R.string.content_category_all_series)).name }

    val grouped = episodes
    // Example: seasons 0, 1 and 2 in ascending order sort to 0, 1, 2; the stable sortedBy { it ==
    // 0 } then moves 0 after the rest, because false sorts before true, giving 1, 2, 0. In
    // descending order the result is 2, 1, 0.
    val orderedSeasons = grouped.map { it.seasonNumber }.distinct().let { nums ->
        if (seriesOrder.seasonsDescending) nums.sortedDescending() else nums.sorted()
    }.let { list -> list.sortedBy { it == 0 } } // specials (season 0) always last
    // If the selected season has no episodes, the first ordered season is used. For example,
    // selected 3 with seasons 1, 2, 0 gives 1. With no episodes at all it is 1, and seasonEpisodes
    // is then empty.
    val effectiveSeason = if (selectedSeason in orderedSeasons) selectedSeason else orderedSeasons.firstOrNull() ?: 1
    // Episode order within the season comes only from seriesOrder.episodesDescending, which is the
    // flag the sort picker below changes.
    val seasonEpisodes = grouped.filter { it.seasonNumber == effectiveSeason }.let { eps ->
        if (seriesOrder.episodesDescending) eps.sortedByDescending { it.episodeNumber } else eps.sortedBy { it.episodeNumber }
    }
    // Watched episodes are hidden after sorting. Lists used as remember keys compare by content,
    // so a recomposition that produces an equal list reuses the cached result.
    val orderedEpisodes = remember(seasonEpisodes, hideWatched, completedEpisodeIds) {
        if (hideWatched) seasonEpisodes.filter { it.id !in completedEpisodeIds } else seasonEpisodes
    }

    // Once the episodes load, focus the last-played episode (scrolled into view),
    // or the first episode when none was played.
    LaunchedEffect(loading, seasonEpisodes.isNotEmpty(), restoreFocus) {
        // The keys restart this effect when loading ends, when the season first gets episodes, or
        // when a restore starts; this guard keeps the body to one real run.
        if (episodesInitialFocused) return@LaunchedEffect
        // A restore is handled by the restore effect below, so initial focus is only marked as
        // done here.
        if (restoreFocus) { episodesInitialFocused = true; return@LaunchedEffect }
        if (!loading && orderedEpisodes.isNotEmpty()) {
            episodesInitialFocused = true
            // Index in the visible list; it is -1 when nothing was played or when the played
            // episode is in another season or hidden as watched, and then the first card gets
            // focus.
            val lastPlayedIndex = lastPlayedEpisodeId?.let { lastId ->
                orderedEpisodes.indexOfFirst { it.id == lastId }
            } ?: -1
            delay(80) // let the episodes lay out first
            if (lastPlayedIndex < 0) {
                // runCatching absorbs the exception requestFocus throws when the requester is not
                // yet attached to a composed node.
                runCatching { episodeFirstEpFocus.requestFocus() }
                return@LaunchedEffect
            }
            // The list scrolls first so the played card's item is composed before its focus
            // requester is asked for focus.
            runCatching { scrollEpisodes(lastPlayedIndex) }
            delay(40) // let the scrolled layout register its focus targets, then focus the played card
            runCatching { episodeSelEpisodesEpisodes.requestFocus() }
        }
    }

    // In resume mode the user is asked before resuming; without it, startEpisode always resumes
    // from the saved position.
    val vmRestResumeMode by vm.resumeMode.collectAsStateWithLifecycle()
    val vmRestExternalPlayerOn by vm.externalPlayerOn.collectAsStateWithLifecycle()
    // Skip the in-app fullscreen layout when an external player is on.
    val goFullscreen = remember(vmRestExternalPlayerOn, onFullscreen) {
        { if (!vmRestExternalPlayerOn) onFullscreen() }
    }
    // Scope tied to this composable's lifetime; startEpisode uses it for the suspend
    // start-position lookup.
    val scope = rememberCoroutineScope()
    // The channel-navigation settings come from the shared SettingsViewModel through Koin and are
    // passed straight to EpisodeBrowser.
    val settingsViewModel: SettingsViewModel = koinViewModel()
    val chMultiEnabled by settingsViewModel.chNavEnabled.collectAsStateWithLifecycle()
    val chMultiUpSkip by settingsViewModel.chNavUpSkip.collectAsStateWithLifecycle()
    val chMultiDownSkip by settingsViewModel.chNavDownSkip.collectAsStateWithLifecycle()
    // True while the episode pane has focus.
    var epPaneFocused by remember { mutableStateOf(false) }
    // Pending resume question holding the episode and its saved start position; while it is
    // non-null, ResumeDialog is shown at the end of this function.
    var resumePrompt by remember { mutableStateOf<Pair<EpisodeEntity, Long>?>(null) }
    // Starts an episode; depending on the resume mode it may first ask whether to resume.
    val startEpisode = remember(scope, vm, goFullscreen, vmRestResumeMode) { { ep: EpisodeEntity ->
        if (!vmRestResumeMode) vm.playEpisode(ep, resume = true, onPlayed = goFullscreen)
        else scope.launch {
            // episodeStartPosition suspends, which is why this branch launches in the remembered
            // scope.
            val startAt = vm.episodeStartPosition(ep)
            if (startAt > 0L) resumePrompt = ep to startAt
            else vm.playEpisode(ep, resume = false, onPlayed = goFullscreen)
        }
        // The if branch gives Unit and the else branch gives a Job, so this explicit Unit makes
        // the lambda's return type Unit.
        Unit
    } }

    // When restoring focus, scroll to and focus the last-played episode, then report back.
    LaunchedEffect(restoreFocus, orderedEpisodes.size) {
        // Keyed on the list size too, so a restore that starts before the episodes arrive runs
        // again once they do; onRestored runs at the end of every run with restoreFocus set,
        // whether or not a card was focused.
        if (!restoreFocus) return@LaunchedEffect
        // The index is -1 when the last-played episode is not in the visible list; then nothing is
        // scrolled or focused.
        val idx = lastPlayedEpisodeId?.let { id ->
            orderedEpisodes.indexOfFirst { it.id == id }
        } ?: -1
        if (idx >= 0) {
            runCatching { scrollEpisodes(idx) }
            delay(60) // let the scrolled items register before focusing
            runCatching { episodeSelEpisodesEpisodes.requestFocus() }
        }
        onRestored()
    }

    // Order or season changed: scroll back to the top (skipped on the first run).
    var episodeOrderInit by remember { mutableStateOf(false) }
    val episodeOrderNow = seriesOrder
    LaunchedEffect(episodeOrderNow, effectiveSeason) {
        // The first run happens on entering composition and is skipped so it cannot undo the
        // initial-focus scroll; later order or season changes send the active layout back to the
        // top.
        if (!episodeOrderInit) { episodeOrderInit = true; return@LaunchedEffect }
        runCatching { scrollEpisodes(0) }
    }
    // Scroll the season row to the active season.
    LaunchedEffect(effectiveSeason, orderedSeasons.size) {
        // With a single season the row is not scrolled; takeIf drops the -1 that indexOf returns
        // when the effective season is absent, which happens only when there are no episodes.
        if (orderedSeasons.size > 1) orderedSeasons.indexOf(effectiveSeason).takeIf { it >= 0 }?.let { runCatching { episodeSeasonRowScrollEpisodes.scrollToItem(it) } }
    }

    // Next-up episode, falling back to the first episode in episode order.
    val nextUpEpisode: EpisodeEntity? = nextUpEpisodeId
        ?.let { id -> episodes.firstOrNull { it.id == id } }
        ?: episodes.minWithOrNull(EpisodeOrder.episodes)

    // Its playback progress, only while it is started, unfinished and not marked watched.
    val nextUpProgress = nextUpEpisode?.let { ep ->
        episodeProgressMap[ep.id]?.takeIf {
            // Example: position 600000 of duration 2400000 on an unwatched episode keeps the
            // entry, while a zero position, an unknown duration or a watched id gives null.
            it.positionMs > 0L && it.durationMs > 0L && ep.id !in completedEpisodeIds
        }
    }

    // Display name of an episode, from the provider data and cached TMDb metadata.
    val resources = LocalResources.current
    // Keyed on resources, so a configuration change that swaps resources rebuilds the label
    // function.
    val episodeDisplayName = remember(series, resources, metadataMode) { { ep: EpisodeEntity, cache: MetadataCacheEntity? ->
        episodeTitle(ep, cache, series, metadataMode.tmdbWins, resources)
    } }

    // Episode duration in seconds: the provider's value, else the duration captured
    // from playback; null when unknown.
    val continueTotalSecs = remember(episodeProgressMap) { { ep: EpisodeEntity ->
        ep.durationSecs?.takeIf { it > 0 }
            ?: episodeProgressMap[ep.id]?.durationMs?.takeIf { it > 0 }?.div(1000L)?.toInt()
    } }

    // Seconds left (at least 60) on an in-progress episode, or null when it is
    // done or not started.
    val secsLeftFor = remember(episodeProgressMap, completedEpisodeIds) { { ep: EpisodeEntity ->
        episodeProgressMap[ep.id]
            ?.takeIf { it.positionMs > 0L && it.durationMs > 0L && ep.id !in completedEpisodeIds }
            ?.let { ((it.durationMs - it.positionMs) / 1000L).toInt().coerceAtLeast(60) }
    } }

    // Any focus gained anywhere inside the view is reported to the caller through onChildFocused.
    BoxWithConstraints(modifier.fillMaxSize()
        .onFocusChanged { if (it.hasFocus) onChildFocused() }
    ) {
        // EpisodeBrowser handles all list, grid and focus layout; this function keeps only the
        // derived data, the focus requesters and the overlay flags that the callbacks set.
        EpisodeBrowser(
            info = info,
            categoryLabel = cleanCategoryTitle,
            series = series,
            vm = vm,
            scope = scope,
            selectedFocus = episodeSelEpisodesEpisodes,
            firstEpFocus = episodeFirstEpFocus,
            contextFocus = epokContextEpisodeFocus,
            onEpisodeClick = startEpisode,
            onEpisodeContext = { ep -> contextEpisodeId = ep.id; episodeMenuFor = ep },
            moreFocus = episodeMoreFocus,
            isFavorite = series.id in favoriteIds,
            seriesMenuOpen = seriesMenuOpen,
            onSeriesMenu = { seriesMenuOpen = true },
            seasons = orderedSeasons,
            effectiveSeason = effectiveSeason,
            seasonRowListState = episodeSeasonRowScrollEpisodes,
            allEpisodes = episodes,
            sortFocus = episodeSortFocus,
            onSortClick = { showSorting = true },
            seriesOrder = seriesOrder,
            failure = failure,
            loading = loading,
            seasonEpisodes = orderedEpisodes,
            isEpisodeGrid = episodeIsGrid,
            epGridState = epGridScrollEpisodes,
            epListState = epListScrollEpisodes,
            lastPlayedEpisodeId = lastPlayedEpisodeId,
            selectedEpisode = selectedEpisode,
            episodeProgress = episodeProgressMap,
            completedEpisodeIds = completedEpisodeIds,
            episodeLabel = episodeDisplayName,
            episodeDuration = continueTotalSecs,
            episodeFallbackPosters = seasonEpisodeMeta,
            metadataMode = metadataMode,
            continueEpisode = nextUpEpisode,
            continueProgress = nextUpProgress,
            continueSecsLeft = secsLeftFor,
            paneFocused = epPaneFocused,
            onPaneFocusChanged = { epPaneFocused = it },
            chNavEnabled = chMultiEnabled,
            chNavUpSkip = chMultiUpSkip,
            chNavDownSkip = chMultiDownSkip,
        )
    }

    // After the episode menu closes (and no details dialog is open), return focus to the
    // episode the menu was opened from.
    LaunchedEffect(episodeMenuFor) {
        // This also fires when the menu hands over to the details dialog, and that case is skipped
        // so focus stays with the dialog. A null contextEpisodeId means no menu was ever opened,
        // which covers first composition.
        if (episodeMenuFor != null || episodeDetailsFor != null || contextEpisodeId == null) return@LaunchedEffect
        // Waits one frame so the closed menu leaves composition before the card asks for focus.
        withFrameNanos { }
        runCatching { epokContextEpisodeFocus.requestFocus() }
    }
    // Same after the episode details dialog closes.
    LaunchedEffect(episodeDetailsFor) {
        // Skips first composition and the moment the dialog opens; only a close with a known
        // context episode brings focus back to its card.
        if (contextEpisodeId == null || episodeDetailsFor != null) return@LaunchedEffect
        withFrameNanos { }
        runCatching { epokContextEpisodeFocus.requestFocus() }
    }
    // Fetch downloaded subtitles linked to the episode the menu is open for.
    LaunchedEffect(episodeMenuFor?.id) {
        // Closing the menu resets the list to empty; a failed lookup also gives an empty list,
        // which disables the delete entry below.
        menuSubs = episodeMenuFor?.let { runCatching { vm.downloadedSubtitles(it) }.getOrNull() } ?: emptyList()
    }
    // Context menu for an episode; hidden while the subtitle-delete popup is open.
    val contextEpisode = episodeMenuFor
    if (contextEpisode != null && !showEpisodeDeleteSubs) {
        // The selected-episode metadata is used only when its id matches this episode, because the
        // flow holds one episode's cache at a time.
        val episodeCache = selectedEpisodeMeta?.takeIf { it.episodeId == contextEpisode.id }?.cache
        val contextWatched = contextEpisode.id in completedEpisodeIds
        // buildList runs during composition, so stringResource and remember are allowed inside it;
        // the entries are rebuilt on each recomposition while their callbacks stay remembered.
        val episodeMenuEntries = buildList {
            val playFromStartLabel = stringResource(R.string.content_play_from_start)
            // Each action clears episodeMenuFor, which closes the menu and triggers the
            // focus-return effect.
            val onPlayStart = remember(vm, contextEpisode, goFullscreen) { { vm.playEpisode(contextEpisode, resume = false, onPlayed = goFullscreen); episodeMenuFor = null } }
            add(MenuAction("play_start", playFromStartLabel, OwnTVIcon.PLAY, group = 0, onSelect = onPlayStart))
            val playExternalShort = stringResource(R.string.content_play_external_short)
            val onPlayExternal = remember(vm, contextEpisode) { { vm.playEpisodeExternal(contextEpisode); episodeMenuFor = null } }
            add(MenuAction("play_external", playExternalShort, OwnTVIcon.EXTERNAL, group = 0, onSelect = onPlayExternal))
            val markWatchedStr = stringResource(if (contextWatched) R.string.content_mark_unwatched else R.string.content_mark_watched)
            // Example: for a watched episode contextWatched is true, so the label reads mark
            // unwatched and the action calls setEpisodeWatched with false.
            val onToggleWatched = remember(contextWatched, vm, contextEpisode) { { vm.setEpisodeWatched(contextEpisode, !contextWatched); episodeMenuFor = null } }
            add(MenuAction("mark_watched", markWatchedStr, OwnTVIcon.CHECK, group = 1, onSelect = onToggleWatched))
            val episodeDetailsStr = stringResource(R.string.content_episode_details)
            val onEpisodeDetails = remember(metadataMode, episodeCache, contextEpisode) { {
                // Does nothing without enriched metadata for this episode, which is also when
                // disabledIds greys the entry out; moving from menu to dialog keeps
                // contextEpisodeId, so focus returns to the card after the dialog.
                if (metadataMode.enrich && episodeCache != null) {
                    episodeMenuFor = null
                    episodeDetailsFor = contextEpisode
                }
            } }
            add(MenuAction("tmdb_details", episodeDetailsStr, OwnTVIcon.INFO, group = 3, onSelect = onEpisodeDetails))
            if (metadataMode.enrich) {
                val refetchEpisodeStr = stringResource(R.string.content_refetch_tmdb)
                val onRefetchEpisode = remember(toast, refetchingMsg, vm, series, contextEpisode) { { toast.show(refetchingMsg); vm.refetchEpisodeMetadata(series, contextEpisode); episodeMenuFor = null } }
                add(MenuAction("refetch_tmdb", refetchEpisodeStr, OwnTVIcon.REFRESH, group = 3, onSelect = onRefetchEpisode))
            }
            val deleteSubsStr = stringResource(R.string.content_delete_subtitles)
            // Leaves the menu target set and only raises the popup flag, which hides the menu
            // through the condition above.
            add(MenuAction("delete_subtitles", deleteSubsStr, OwnTVIcon.SUBTITLE, group = 3,
                onSelect = {
                    if (menuSubs.isNotEmpty()) {
                        // The context episode stays set so the delete popup knows which
                        // episode it is for.
                        showEpisodeDeleteSubs = true
                    }
                }))
        }
        // Title: the numbered episode name; meta line: series and season.
        val episodeName = episodeDisplayName(contextEpisode, seasonEpisodeMeta[contextEpisode.id])
        // The name uses the season-wide seasonEpisodeMeta entry for this id, not the single
        // selected-episode cache checked above.
        val episodeAnchorTitle = stringResource(
            R.string.content_episode_numbered,
            localizedInteger(contextEpisode.episodeNumber, false),
            episodeName,
        )
        // Season 0 is labelled as specials, matching the ordering that puts it last.
        val episodeContextRegion = series.name + " \u00b7 " +
            if (contextEpisode.seasonNumber == 0) stringResource(R.string.content_season_specials)
            else stringResource(R.string.content_season, contextEpisode.seasonNumber)
        // The still is requested at TMDb's w300 image size for the small poster box.
        val episodeContextPoster = episodeStillUrl(seasonEpisodeMeta[contextEpisode.id], series, "w300")
        // Entries whose preconditions fail stay visible but disabled: details without enriched
        // episode metadata, and subtitle deletion with no linked files.
        VodOptionsMenu(
            title = episodeAnchorTitle,
            meta = episodeContextRegion,
            poster = episodeContextPoster,
            anchorLeft = 1290f,
            menuPosition = ContentMenu.EPISODE,
            actions = episodeMenuEntries,
            disabledIds = setOfNotNull(
                "tmdb_details".takeIf { !(metadataMode.enrich && episodeCache != null) },
                "delete_subtitles".takeIf { menuSubs.isEmpty() }),
            onDismiss = { episodeMenuFor = null },
            titleGapDp = 250.mpx,
            posterWidthDp = 112.mpx,
            posterHeightDp = 63.mpx,
            playLabel = "download",
        )
    }
    // Episode-order picker; the first option takes focus when it opens, and closing it
    // returns focus to the sort button.
    if (showSorting) {
        // A fresh requester is made for each opening, since this block leaves composition when the
        // picker closes.
        val pickFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { pickFocus.requestFocus() } }
        // The platform locale drives title-casing, so the first letter follows the current
        // language's casing rules.
        val strictLocale = Locale.current.platformLocale
        val options = listOf(
            stringResource(R.string.content_oldest_first),
            stringResource(R.string.content_newest_first),
        )
        // Index 0 sets ascending order (oldest first) and index 1 sets descending order (newest
        // first); onClick here leaves showSorting unchanged, and dismissing the picker sends focus
        // back to the sort button.
        GuideMenuHost(anchorLeft = 1380f, anchorTop = 330.mpx, menuMaxHeight = 480.mpx, onDismiss = { showSorting = false; runCatching { episodeSortFocus.requestFocus() } }) {
            options.forEachIndexed { index, label ->
                DropdownMenuItem(
                    modifier = if (index == 0) Modifier.focusRequester(pickFocus) else Modifier,
                    text = { Text(label.replaceFirstChar { it.titlecase(strictLocale) }) },
                    onClick = { vm.setSeriesOrder(seriesOrder.copy(episodesDescending = index == 1)) },
                )
            }
        }
    }

    // Options menu for the series itself.
    if (seriesMenuOpen) {
        // The trailer key counts only with enrichment on and metadata for this series; null
        // disables the trailer entry.
        val trailerKey = if (metadataMode.enrich && metaCache != null) metaCache.trailerKey else null
        // produceState starts at false and fills in the history lookup from a coroutine,
        // restarting for each series id.
        val alreadyWatchedSeries by produceState(initialValue = false, series.id) { value = vm.isInHistory(series) }
        val closeSeriesMenu: () -> Unit = { seriesMenuOpen = false }
        val openWindow: () -> Unit = { seriesMenuOpen = false }
        val seriesMenuEntries = buildList {
            val playTrailerStr = stringResource(R.string.content_play_trailer)
            add(MenuAction("play_trailer", playTrailerStr, OwnTVIcon.PLAY_CIRCLE, group = 0, onSelect = {
                if (trailerKey != null) {
                    openWindow()
                    trailerVideoKey = trailerKey
                }
            }))
            // The label follows current favourite membership; toggling also closes the menu.
            val favoriteStr = stringResource(if (series.id in favoriteIds) R.string.content_remove_favourite else R.string.content_add_favourite)
            val onToggleFavorite = remember(vm, series) { { vm.toggleFavorite(series); closeSeriesMenu() } }
            add(MenuAction("favourite", favoriteStr, OwnTVIcon.FAVORITE, group = 1, onSelect = onToggleFavorite))
            val seriesDetailsStr = stringResource(R.string.content_series_details)
            // Opening the details closes the menu first; the focus hand-off then waits for the
            // details screen to close as well.
            add(MenuAction("tmdb_details", seriesDetailsStr, OwnTVIcon.INFO, group = 3, onSelect = {
                if (metaCache != null) {
                    openWindow()
                    showSeriesDetails = true
                }
            }))
            // The refetch and set-name entries exist only in enrich mode.
            if (metadataMode.enrich) {
                val refetchTmdbStr = stringResource(R.string.content_refetch_tmdb)
                val onRefetchSeries = remember(toast, refetchingMsg, vm, series) { {
                    closeSeriesMenu()
                    toast.show(refetchingMsg)
                    vm.refetchSeriesMetadata(series)
                } }
                add(MenuAction("refetch_tmdb", refetchTmdbStr, OwnTVIcon.REFRESH, group = 3, onSelect = onRefetchSeries))
                val setTmdbNameStr = stringResource(R.string.content_set_tmdb_name)
                add(MenuAction("set_tmdb_name", setTmdbNameStr, OwnTVIcon.PENCIL, group = 3, onSelect = {
                    openWindow()
                    showSetTmdbName = true
                }))
            }
        }
        // Meta line: "year · category", or null when both are missing.
        val seriesMenuTitle = series.name
        // Example: year 2019 and category Drama give "2019 · Drama"; with neither, the empty
        // string becomes null.
        val seriesMenuRegion = listOfNotNull(
            info.year?.toString(),
            cleanCategoryTitle,
        ).joinToString(" · ").takeIf { it.isNotBlank() }
        val seriesMenuPoster = info.posterUrl
        val disabledSeriesMenuIds = setOfNotNull(
            "play_trailer".takeIf { trailerKey == null },
            "remove_history".takeIf { !alreadyWatchedSeries },
            "tmdb_details".takeIf { !(metadataMode.enrich && metaCache != null) },
        )
        VodOptionsMenu(
            title = seriesMenuTitle,
            meta = seriesMenuRegion,
            poster = seriesMenuPoster,
            anchorLeft = 1300f,
            menuPosition = ContentMenu.SERIES,
            actions = seriesMenuEntries,
            disabledIds = disabledSeriesMenuIds,
            onDismiss = closeSeriesMenu,
        )
    }

    // Focus hand-off out of the series menu flow: once the menu and everything opened
    // from it are closed, focus returns to the "more" button.
    LaunchedEffect(seriesMenuOpen, trailerVideoKey, showSeriesDetails, showSetTmdbName) {
        // Example: the menu opens, so the flow flag is set; the trailer is picked, which clears
        // the menu flag but sets trailerVideoKey, so nothing happens until the trailer closes, and
        // then focus goes to the more button.
        if (seriesMenuOpen) {
            epFlowSeriesMenuOpen = true
        } else if (trailerVideoKey == null && !showSeriesDetails && !showSetTmdbName && epFlowSeriesMenuOpen) {
            epFlowSeriesMenuOpen = false
            withFrameNanos { }
            runCatching { episodeMoreFocus.requestFocus() }
        }
    }

    // TMDb series details.
    if (showSeriesDetails) {
        // Built from the same series metaCache that gated the details entry.
        val seriesMediaDetails = buildSeriesDetails(series, metaCache, metadataMode.tmdbWins)
        MediaDetailsScreen(details = seriesMediaDetails, onDismiss = { showSeriesDetails = false })
    }

    // Set the TMDb lookup name/year for this series, prefilled by the view model.
    if (showSetTmdbName) {
        // Stays null until the suspend prefill lookup finishes, so the dialog appears only once
        // its values are known; it is remembered per series id.
        val tmdbPrefill = remember(series.id) { mutableStateOf<SeriesViewModel.TmdbNamePrefill?>(null) }
        LaunchedEffect(series.id) { tmdbPrefill.value = vm.seriesTmdbNamePrefill(series) }
        // Confirm refetches with the typed title and year. Reset first clears the stored lookup
        // through the view model and then refetches without an override. canReset offers reset
        // only when an override exists.
        tmdbPrefill.value?.let { prefill ->
            SetTmdbNameDialog(
                title = prefill.title,
                year = prefill.year,
                canReset = prefill.hasOverride,
                onConfirm = { t, y ->
                    toast.show(researchingMsg)
                    vm.refetchSeriesMetadata(series, title = t, year = y)
                    showSetTmdbName = false
                },
                onReset = {
                    toast.show(researchingMsg)
                    vm.resetSeriesTmdbLookup(series)
                    showSetTmdbName = false
                    vm.refetchSeriesMetadata(series)
                },
                onDismiss = { showSetTmdbName = false },
            )
        }
    }

    // Series trailer player.
    trailerVideoKey?.let { key ->
        TrailerPlayerScreen(videoId = key, title = series.name, onDismiss = { trailerVideoKey = null; Unit })
    }

    // Downloaded-subtitle chooser for the context episode.
    if (showEpisodeDeleteSubs) {
        // The popup reads its episode from episodeMenuFor, which the delete entry left set.
        val ep = episodeMenuFor
        if (ep != null && menuSubs.isNotEmpty()) {
            val episodeDialogTitle = stringResource(
                R.string.content_season_episode_title,
                ep.seasonNumber,
                ep.episodeNumber,
                ep.episodeDisplayTitle(),
            )
            // Each delete removes the file by cache id and drops it from the local list. Example:
            // with two files, deleting one keeps the popup open; deleting the last closes both
            // popup and menu.
            SubtitleDeletePopup(
                dialogTitle = episodeDialogTitle,
                subs = menuSubs,
                onDelete = { sub ->
                    vm.deleteSubtitle(sub.cacheId)
                    menuSubs = menuSubs.filterNot { it.cacheId == sub.cacheId }
                    if (menuSubs.isEmpty()) { showEpisodeDeleteSubs = false; episodeMenuFor = null }
                },
                onDismiss = { showEpisodeDeleteSubs = false; episodeMenuFor = null },
            )
        } else {
            // This state write during composition closes the popup on the next recomposition when
            // the menu target or its file list is gone.
            showEpisodeDeleteSubs = false // nothing to delete
        }
    }

    // TMDb details dialog for the episode whose context menu was used.
    episodeDetailsFor?.let { detailsEpisode ->
        val detailsCache = selectedEpisodeMeta?.takeIf { it.episodeId == detailsEpisode.id }?.cache
        // Uses the selected-episode cache matched by id, the same source that gated the details
        // entry.
        val episodeMediaDetails = buildEpisodeDetails(detailsEpisode, detailsCache, metadataMode.tmdbWins)
        MediaDetailsScreen(details = episodeMediaDetails, onDismiss = { episodeDetailsFor = null })
    }

    // Resume plays at the prompted position and start over plays with resume off; dismissing only
    // clears the prompt without playing.
    resumePrompt?.let { (ep, position) ->
        ResumeDialog(
            position = position,
            onResume = {
                vm.playEpisode(ep, resumeAt = position, onPlayed = goFullscreen)
                resumePrompt = null
            },
            onStartOver = {
                vm.playEpisode(ep, resume = false, onPlayed = goFullscreen)
                resumePrompt = null
            },
            onDismiss = { resumePrompt = null },
        )
    }

    // Hosts the toast state that the refetch and TMDb-name actions show messages through.
    InAppToast(toast)
}
