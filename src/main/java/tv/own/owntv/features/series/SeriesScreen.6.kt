/*
 * Wraps the Compose State and MutableState holders of the series episode view in small read and
 * write functions, so a caller passes the holder and gets or sets its current value in one call. A
 * read inside a composition also subscribes the caller to later changes, and each write replaces
 * the value outright, which recomposes those readers. Playback starts through startEpisode, which
 * launches playOrPromptResume on the caller's scope, and through goFullscreen, which checks the
 * external player flag before calling the fullscreen callback. Episode titles come from cached
 * metadata, the cleaned provider name or a numbered label, in that order of choice.
 */
package tv.own.owntv.features.series

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.content.EpisodeTitles
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.live.LiveRailItem

// State readers and writers used by the episode view, plus scrolling, playback start and
// title resolution helpers.

internal fun readEpisodes(episodes: State<List<EpisodeEntity>>): List<EpisodeEntity> = episodes.value

private fun readLoading(loading: State<Boolean>): Boolean = loading.value

private fun readEpisodesFailure(episodesFailure: State<String?>): String? = episodesFailure.value

private fun readFavoriteIds(favoriteIds: State<Set<Long>>): Set<Long> = favoriteIds.value

/**
 * The map is keyed by a Long id, and this read returns the map as held, with no copy made here.
 */
private fun readDownloads(downloads: State<Map<Long, DownloadEntity>>): Map<Long, DownloadEntity> = downloads.value

private fun readSelectedSeason(selectedSeason: State<Int>): Int = selectedSeason.value

private fun readLastPlayedId(lastPlayedId: State<Long?>): Long? = lastPlayedId.value

private fun readSelectedEpisode(selectedEpisode: State<EpisodeEntity?>): EpisodeEntity? = selectedEpisode.value

private fun readSelectedEpisodeMeta(selectedEpisodeMeta: State<SeriesViewModel.EpisodeMeta?>): SeriesViewModel.EpisodeMeta? =
    selectedEpisodeMeta.value

private fun readSelectedSeriesMeta(selectedSeriesMeta: State<SeriesViewModel.SeriesMeta?>): SeriesViewModel.SeriesMeta? =
    selectedSeriesMeta.value

private fun readRailItems(railItems: State<List<LiveRailItem>>): List<LiveRailItem> = railItems.value

internal fun readMetadataMode(metadataMode: State<MetadataMode>): MetadataMode = metadataMode.value

internal fun readEpisodeProgress(episodeProgress: State<Map<Long, PlaybackProgressEntity>>): Map<Long, PlaybackProgressEntity> =
    episodeProgress.value

/**
 * Internal, so other files in the module can read which ids count as completed without the holder
 * being recreated.
 */
internal fun readCompletedIds(completedIds: State<Set<Long>>): Set<Long> = completedIds.value

private fun readHideWatched(hideWatched: State<Boolean>): Boolean = hideWatched.value

private fun readSeriesOrder(seriesOrder: State<SeriesViewModel.SeriesOrder>): SeriesViewModel.SeriesOrder = seriesOrder.value

private fun readNextUpId(nextUpId: State<Long?>): Long? = nextUpId.value

private fun readEpisodeViewMode(episodeViewMode: State<SettingsRepository.VodViewMode>): SettingsRepository.VodViewMode =
    episodeViewMode.value

internal fun readSeasonMeta(seasonMeta: State<Map<Long, MetadataCacheEntity>>): Map<Long, MetadataCacheEntity> = seasonMeta.value

private fun readInitialFocused(initialFocused: MutableState<Boolean>): Boolean = initialFocused.value

/**
 * Writers take the MutableState itself, so the caller's remembered holder is changed and every
 * reader of it sees the new value.
 */
private fun writeInitialFocused(initialFocused: MutableState<Boolean>, value: Boolean) {
    initialFocused.value = value
}

private fun readContextEpisode(contextEpisode: MutableState<EpisodeEntity?>): EpisodeEntity? = contextEpisode.value

/**
 * Passing null clears the held episode, and readContextEpisode then returns null.
 */
internal fun writeContextEpisode(contextEpisode: MutableState<EpisodeEntity?>, entity: EpisodeEntity?) {
    contextEpisode.value = entity
}

private fun readDetailsEpisode(detailsEpisode: MutableState<EpisodeEntity?>): EpisodeEntity? = detailsEpisode.value

private fun writeDetailsEpisode(detailsEpisode: MutableState<EpisodeEntity?>, entity: EpisodeEntity?) {
    detailsEpisode.value = entity
}

private fun readContextEpisodeSubs(contextEpisodeSubs: MutableState<List<LinkedSubtitle>>): List<LinkedSubtitle> =
    contextEpisodeSubs.value

/**
 * Replaces the whole list in one assignment; the old list is not merged with the new one.
 */
private fun writeContextEpisodeSubs(contextEpisodeSubs: MutableState<List<LinkedSubtitle>>, list: List<LinkedSubtitle>) {
    contextEpisodeSubs.value = list
}

private fun readShowEpisodeDeleteSubs(showEpisodeDeleteSubs: MutableState<Boolean>): Boolean = showEpisodeDeleteSubs.value

private fun writeShowEpisodeDeleteSubs(showEpisodeDeleteSubs: MutableState<Boolean>, value: Boolean) {
    showEpisodeDeleteSubs.value = value
}

private fun readShowSorting(showSorting: MutableState<Boolean>): Boolean = showSorting.value

private fun writeShowSorting(showSorting: MutableState<Boolean>, value: Boolean) {
    showSorting.value = value
}

private fun readSeriesMenuOpen(seriesMenuOpen: MutableState<Boolean>): Boolean = seriesMenuOpen.value

private fun writeSeriesMenuOpen(seriesMenuOpen: MutableState<Boolean>, value: Boolean) {
    seriesMenuOpen.value = value
}

private fun readSeriesFlowOpen(seriesFlowOpen: MutableState<Boolean>): Boolean = seriesFlowOpen.value

private fun writeSeriesFlowOpen(seriesFlowOpen: MutableState<Boolean>, value: Boolean) {
    seriesFlowOpen.value = value
}

private fun readTrailerVideoKey(trailerVideoKey: MutableState<String?>): String? = trailerVideoKey.value

private fun writeTrailerVideoKey(trailerVideoKey: MutableState<String?>, value: String?) {
    trailerVideoKey.value = value
}

private fun readShowSeriesDetails(showSeriesDetails: MutableState<Boolean>): Boolean = showSeriesDetails.value

private fun writeShowSeriesDetails(showSeriesDetails: MutableState<Boolean>, value: Boolean) {
    showSeriesDetails.value = value
}

private fun readSetTmdbName(setTmdbName: MutableState<Boolean>): Boolean = setTmdbName.value

private fun writeSetTmdbName(setTmdbName: MutableState<Boolean>, value: Boolean) {
    setTmdbName.value = value
}

private fun readContextEpisodeId(contextEpisodeId: MutableState<Long?>): Long? = contextEpisodeId.value

/**
 * Internal like writeContextEpisode; a null value clears the stored id.
 */
internal fun writeContextEpisodeId(contextEpisodeId: MutableState<Long?>, value: Long?) {
    contextEpisodeId.value = value
}

// Scrolls whichever episode layout is active to the given index.
internal suspend fun scrollEpisodes(
    isEpisodeGrid: Boolean,
    epGridState: LazyGridState,
    epListState: LazyListState,
    index: Int,
) {
    // The flag must match the layout actually on screen, otherwise only the hidden state moves and
    // the visible list stays where it was.
    if (isEpisodeGrid) {
        // scrollToItem jumps without animation and suspends, so this function must run from a
        // coroutine.
        epGridState.scrollToItem(index)
        // Returning here keeps the list state untouched when the grid is active.
        return
    }
    epListState.scrollToItem(index)
}

internal fun readResumeMode(resumeMode: State<SettingsRepository.ResumeMode>): SettingsRepository.ResumeMode = resumeMode.value

private fun readExternalPlayerOn(externalPlayerOn: State<Boolean>): Boolean = externalPlayerOn.value

// Going fullscreen is skipped while an external player handles playback.
private fun goFullscreen(onFullscreen: () -> Unit, externalPlayerOn: State<Boolean>) {
    // The flag is read on every call, so toggling the external player setting changes the next
    // call's outcome. While it is on, onFullscreen is never invoked.
    if (!readExternalPlayerOn(externalPlayerOn)) {
        onFullscreen()
    }
}

private fun readChNavEnabled(chNavEnabled: State<Boolean>): Boolean = chNavEnabled.value

private fun readChNavUpSkip(chNavUpSkip: State<Int>): Int = chNavUpSkip.value

private fun readChNavDownSkip(chNavDownSkip: State<Int>): Int = chNavDownSkip.value

private fun readEpPaneFocused(epPaneFocused: MutableState<Boolean>): Boolean = epPaneFocused.value

private fun writeEpPaneFocused(epPaneFocused: MutableState<Boolean>, value: Boolean) {
    epPaneFocused.value = value
}

private fun readResumePrompt(resumePrompt: MutableState<Pair<EpisodeEntity, Long>?>): Pair<EpisodeEntity, Long>? =
    resumePrompt.value

/**
 * A non-null pair stores the episode together with its Long value, and null clears the prompt.
 */
internal fun writeResumePrompt(resumePrompt: MutableState<Pair<EpisodeEntity, Long>?>, pair: Pair<EpisodeEntity, Long>?) {
    resumePrompt.value = pair
}

private fun startEpisode(
    scope: CoroutineScope,
    vm: SeriesViewModel,
    goFullscreen: () -> Unit,
    resumeMode: State<SettingsRepository.ResumeMode>,
    resumePrompt: MutableState<Pair<EpisodeEntity, Long>?>,
    ep: EpisodeEntity,
) {
    // launch returns at once, so startEpisode does not wait for playback or the prompt. The
    // holders, not their values, are handed on, so playOrPromptResume reads resumeMode and writes
    // resumePrompt when it actually runs.
    scope.launch {
        playOrPromptResume(vm, ep, goFullscreen, resumeMode, resumePrompt)
    }
}

private fun readOrderSeen(orderSeen: MutableState<Boolean>): Boolean = orderSeen.value

private fun writeOrderSeen(orderSeen: MutableState<Boolean>, value: Boolean) {
    orderSeen.value = value
}

// Picks the TMDB or the provider's own episode title depending on the metadata mode, falling back
// to the numbered episode label when neither is available.
private fun episodeTitle(
    series: SeriesEntity,
    resources: Resources,
    metadataMode: State<MetadataMode>,
    ep: EpisodeEntity,
    meta: MetadataCacheEntity?,
): String {
    // Blank cached titles count as missing, so an empty string in the cache cannot beat the
    // provider's name.
    val tmdb = meta?.title?.takeIf { it.isNotBlank() }
    // clean may yield null, which the choice below treats the same as a missing TMDB title.
    val own = EpisodeTitles.clean(ep.name, series.name)
    // With tmdbWins true, a cached "Pilot" beats the cleaned name and the cleaned name is used
    // only when the cache has none. With tmdbWins false, the cleaned name comes first and the
    // cached title fills in only when the cleaned name is null.
    val chosen = if (readMetadataMode(metadataMode).tmdbWins) tmdb ?: own else own ?: tmdb
    // Reached only when both sources are null; for episodeNumber 3 the player_episode_number
    // string is formatted with 3.
    return chosen ?: resources.getString(R.string.player_episode_number, ep.episodeNumber)
}
