/*
 * Helpers for the shell screen that turn clicks from the sidebar, guide, search, home and detail
 * screens into view-model calls and writes to shared Compose state, then navigate through
 * onSelectSection. The caller owns the state holders (restoreFocus, zapSource, playerMode,
 * searchReturn, the trending flags and settingsStart) and passes them in, and each helper writes
 * them before it calls onSelectSection. The playback helpers launch the suspending play, resume
 * and zap functions on a caller-given CoroutineScope, so the click handler returns at once.
 * audioBarContent reads zapSource and picks an engine, so the zapSource value written by the guide
 * helpers decides whether the audio bar can zap.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.features.epg.EpgViewModel
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.movies.MovieViewModel
import tv.own.owntv.features.search.SearchViewModel
import tv.own.owntv.features.series.SeriesViewModel
import tv.own.owntv.features.shell.components.SettingsStart
import tv.own.owntv.player.AudioNowPlayingBar
import tv.own.owntv.player.MpvPlaybackEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngine

/**
 * Trending search is reset when the user leaves it for any section, and also when Search is picked
 * again. For example, with trending active and HOME picked, the query is cleared and both trending
 * flags go false.
 */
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

/**
 * The audio-only "now playing" bar: MPV drives it for VOD, or the Live TV preview engine when
 * live plays on it — with ◀/▶ zapping when arrived from Live TV.
 */
@Composable
private fun audioBarContent(
    player: OwnTVPlayer,
    liveVm: LiveViewModel,
    mpvEngine: MpvPlaybackEngine,
    expandPlayer: () -> Unit,
    exitPlayer: () -> Unit,
    audioEntryFocus: FocusRequester,
    favActive: Boolean,
    favToggle: () -> Unit,
    liveOnExo: State<Boolean>,
    zapSource: MutableState<MainSection>,
    liveCanZap: State<Boolean>,
) {
    // A stream counts as live if the Live TV preview engine is carrying it, or if the player
    // reports live content.
    val isLiveStream = liveOnExo.value || player.isLiveContent()
    // zapFn is set only for a live stream that was started from Live TV while liveCanZap is true.
    // A live stream started from Search, for example, gets null, so canPrevious and canNext are
    // false and the arrow handlers do nothing.
    val zapFn: ((Int) -> Unit)? = if (!isLiveStream) null
    else if (zapSource.value == MainSection.LIVE_TV && liveCanZap.value) {
        // Keyed on liveVm, this gives the same function reference on every recomposition until the
        // view model changes.
        remember(liveVm) { liveVm::zap }
    } else null
    // The engine only feeds the bar and its nav state. In the VOD branch, previous and next always
    // go to mpvEngine.
    val engine: PlaybackEngine = if (liveOnExo.value) liveVm.previewEngine else mpvEngine
    // For a live stream this state is still collected, but hasPrev and hasNext are ignored because
    // zapFn decides the arrows.
    val vodNav by engine.nav.collectAsStateWithLifecycle()
    AudioNowPlayingBar(
        engine = engine,
        isLive = isLiveStream,
        canPrevious = if (isLiveStream) zapFn != null else vodNav.hasPrev,
        canNext = if (isLiveStream) zapFn != null else vodNav.hasNext,
        onPrevious = {
            if (isLiveStream) zapFn?.invoke(-1) else mpvEngine.previous()
        },
        onNext = {
            if (isLiveStream) zapFn?.invoke(1) else mpvEngine.next()
        },
        onExpandVideo = expandPlayer,
        onExitAudioMode = exitPlayer,
        initialFocus = true,
        entryFocusRequester = audioEntryFocus,
        favActive = favActive,
        onToggleFavourite = favToggle,
    )
}

/**
 * Returns the state's current value as a one-time read from plain, non-composable code.
 */
private fun State<SettingsRepository.LiveView>.liveViewOf() = value

/** Click on a guide programme cell: open the channel and leave the guide for the player. */
private fun watchGuideChannel(
    liveVm: LiveViewModel,
    homeVm: HomeViewModel,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    @Suppress("UNUSED_PARAMETER") unused: List<*>,
) {
    // Focus is not restored here because the player takes over the screen, unless the external
    // player is on.
    restoreFocus.value = false
    liveVm.watchFromGuide(ch)
    // Marking LIVE_TV as the source lets the audio bar offer zapping for this channel.
    zapSource.value = MainSection.LIVE_TV
    // Home's preview is stopped so two streams don't play at once.
    homeVm.stopPreview()
    // With the external player on, stay on the current screen.
    if (liveVm.externalPlayerOn.value) return
    playerMode.value = PlayerMode.FULLSCREEN
}

/** 📼 on a guide cell: play that programme from its archive. */
private fun catchupProgramme(
    liveVm: LiveViewModel,
    homeVm: HomeViewModel,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    ch: ChannelEntity,
    prog: EpgProgrammeEntity,
) {
    restoreFocus.value = false
    liveVm.playCatchupProgramme(ch, prog)
    zapSource.value = MainSection.LIVE_TV
    homeVm.stopPreview()
    // If the mini window is up, leave it be; otherwise show the archive full-screen.
    if (playerMode.value != PlayerMode.MINI) playerMode.value = PlayerMode.FULLSCREEN
}

/** Open the Settings destination, optionally at a sub-page ([group] + [search]). */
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

/** Shared "play the resolved movie" tail of detail actions. */
private fun launchMovie(
    scope: CoroutineScope,
    movieVm: MovieViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    id: Long,
    startMs: Long,
) {
    // The Job is discarded, so the caller can't wait for or cancel the start. selectedSection is
    // passed as a plain value, so a later section change doesn't reach the coroutine.
    scope.launch { playMovie(movieVm, id, startMs, selectedSection, homeVm, liveVm,
        subtitleController, player, restoreFocus, zapSource, playerMode) }
}

/** Shared tail of episode play actions. */
private fun launchEpisode(
    scope: CoroutineScope,
    seriesVm: SeriesViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    seriesId: Long,
    episodeId: Long,
    startMs: Long,
) {
    // Works like launchMovie, but the episode is found by both the series ID and the episode ID.
    scope.launch { playEpisode(seriesVm, seriesId, episodeId, startMs, selectedSection,
        homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
}

/** Shared "play the resolved channel" tail of the Live TV list and TV guide. */
private fun launchLiveChannel(
    scope: CoroutineScope,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    id: Long,
) {
    // Unlike the VOD launchers, this takes no MovieViewModel or SeriesViewModel; only the Live TV
    // view model is passed on.
    scope.launch { playLiveChannel(liveVm, id, selectedSection, homeVm, subtitleController,
        player, restoreFocus, zapSource, playerMode) }
}

private fun openMore(
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
) {
    // Focus is restored when More opens.
    restoreFocus.value = true
    onSelectSection(MainSection.MORE)
}

private fun openSeriesFromId(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    seriesId: Long,
) {
    // Opens the series by ID, for callers that hold only the ID. openSeries below takes the entity
    // itself. Both also restore focus.
    seriesVm.openSeriesById(seriesId)
    restoreFocus.value = true
    onSelectSection(MainSection.SERIES)
}

private fun openSeries(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    series: SeriesEntity,
) {
    seriesVm.openSeries(series)
    restoreFocus.value = true
    onSelectSection(MainSection.SERIES)
}

private fun runSearch(
    searchVm: SearchViewModel,
    onSelectSection: (MainSection) -> Unit,
    trendingSearchActive: MutableState<Boolean>,
    restoreTrendingSearchFocus: MutableState<Boolean>,
    query: String,
) {
    searchVm.setQuery(query)
    // This flag stays true until handleSectionSelected clears it, which it does on the next
    // sidebar pick.
    trendingSearchActive.value = true
    restoreTrendingSearchFocus.value = false
    onSelectSection(MainSection.SEARCH)
}

private fun openSeriesFromSearch(
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    searchReturn: MutableState<MainSection>,
    series: SeriesEntity,
) {
    seriesVm.openSeries(series)
    // This records Series as the section search opened, and unlike openSeries it leaves
    // restoreFocus as it is.
    searchReturn.value = MainSection.SERIES
    onSelectSection(MainSection.SERIES)
}

private fun resumeMovie(
    scope: CoroutineScope,
    movieVm: MovieViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    movieId: Long,
    positionMs: Long,
) {
    // Same launch pattern as launchMovie, but it calls resumeMovieAt with the saved position.
    scope.launch { resumeMovieAt(movieVm, movieId, positionMs, selectedSection, homeVm,
        liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
}

private fun resumeEpisode(
    scope: CoroutineScope,
    seriesVm: SeriesViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    seriesId: Long,
    episodeId: Long,
    startMs: Long,
) {
    // Same launch pattern as launchEpisode, but it calls resumeEpisodeAt with the saved position.
    scope.launch { resumeEpisodeAt(seriesVm, seriesId, episodeId, startMs, selectedSection,
        homeVm, liveVm, subtitleController, player, restoreFocus, zapSource, playerMode) }
}

private fun zapLiveChannel(
    scope: CoroutineScope,
    liveVm: LiveViewModel,
    selectedSection: MainSection,
    homeVm: HomeViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    channelId: Long,
    channels: List<ChannelEntity>,
) {
    // The channel list is passed on as given, so zapLiveChannelTo works from the caller's list and
    // not from one looked up here.
    scope.launch { zapLiveChannelTo(liveVm, channelId, channels, selectedSection, homeVm,
        subtitleController, player, restoreFocus, zapSource, playerMode) }
}

private fun launchTrending(
    scope: CoroutineScope,
    homeVm: HomeViewModel,
    movieVm: MovieViewModel,
    seriesVm: SeriesViewModel,
    onSelectSection: (MainSection) -> Unit,
    selectedSection: MainSection,
    liveVm: LiveViewModel,
    subtitleController: SubtitleController,
    player: OwnTVPlayer,
    restoreFocus: MutableState<Boolean>,
    zapSource: MutableState<MainSection>,
    playerMode: MutableState<PlayerMode>,
    item: TrendingHomeItem,
    onNotInCatalog: () -> Unit,
) {
    // Whether onNotInCatalog is called is up to playTrending, and it may also switch sections
    // through onSelectSection.
    scope.launch {
        playTrending(homeVm, item, movieVm, onNotInCatalog, seriesVm, onSelectSection,
            selectedSection, liveVm, subtitleController, player, restoreFocus, zapSource,
            playerMode)
    }
}

/** Reveal a movie in the Movies library (no autoplay). */
private fun openMovieFromHome(
    movieVm: MovieViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    movie: MovieEntity,
) {
    // Focus is not restored, so the Movies screen can focus the movie it reveals.
    restoreFocus.value = false
    movieVm.revealMovie(movie)
    onSelectSection(MainSection.MOVIES)
}

/** Reveal a channel from search; [searchReturn] records Live TV as the section it opened. */
private fun revealChannel(
    liveVm: LiveViewModel,
    onSelectSection: (MainSection) -> Unit,
    restoreFocus: MutableState<Boolean>,
    liveView: State<SettingsRepository.LiveView>,
    searchReturn: MutableState<MainSection>,
    channel: ChannelEntity,
) {
    restoreFocus.value = false
    // Switch the guide view to the list so the channel is shown there.
    if (liveView.liveViewOf() == SettingsRepository.LiveView.GUIDE) {
        // A list view already set is left alone. Only the GUIDE view is switched, and the change
        // goes through the view model rather than through this State.
        liveVm.setLiveView(SettingsRepository.LiveView.LIST)
    }
    liveVm.revealChannel(channel)
    // The return target is written before navigation, so Live TV sees it on arrival.
    searchReturn.value = MainSection.LIVE_TV
    onSelectSection(MainSection.LIVE_TV)
}
