/*
 * Builds the series screen's options menu and supplies the small helpers and title data that
 * screen uses. The menu section sets season and episode sort direction and toggles hiding of
 * watched episodes, all through SeriesViewModel. The action helpers first clear the Compose state
 * that shows a dialog or prompt, then forward the request to the view model, and some also show a
 * toast. seriesTitleInfo merges the provider's SeriesEntity with cached metadata into one
 * VodTitleInfo, and tmdbWins decides which source is preferred for each field.
 */
package tv.own.owntv.features.series

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import java.util.Locale
import tv.own.owntv.R
import tv.own.owntv.core.content.AirDate
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.metadata.MetadataCast
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.features.shell.components.VodTitleInfo
import tv.own.owntv.features.shell.components.cinematicQualityBadges
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.format.rememberAirDateFormatter
import tv.own.owntv.ui.stage.StageGroupLabel
import tv.own.owntv.ui.stage.StageMenuChoice
import tv.own.owntv.ui.stage.StageMenuHeader
import tv.own.owntv.ui.stage.StageMenuItem

@Composable
private fun ColumnScope.episodeOrderMenu(
    locale: Locale,
    choices: List<String>,
    vm: SeriesViewModel,
    seriesOrder: State<SeriesViewModel.SeriesOrder>,
    focus: FocusRequester,
    hideWatched: State<Boolean>,
) {
    // Choice index 0 means ascending and 1 means descending, so choices must list its labels in
    // that order.
    StageMenuHeader(
        title = stringResource(R.string.content_episode_order),
        subtitle = stringResource(R.string.content_episode_order_hint),
    )
    StageGroupLabel(stringResource(R.string.content_seasons).uppercase(locale))
    // Each handler keeps the other direction unchanged by reading the current SeriesOrder when the
    // choice is selected. Picking descending seasons while episodes are ascending sends (true,
    // false).
    StageMenuChoice(
        choices = choices,
        selectedIndex = if (seriesOrderValue(seriesOrder).seasonsDescending) 1 else 0,
        onSelect = { i ->
            vm.setSeriesOrder(
                seasonsDescending = i == 1,
                episodesDescending = seriesOrderValue(seriesOrder).episodesDescending,
            )
        },
    )
    StageGroupLabel(stringResource(R.string.content_episodes).uppercase(locale))
    // The initial focus goes to the episode row, not the season row, because only this row
    // receives firstFocusRequester.
    StageMenuChoice(
        choices = choices,
        selectedIndex = if (seriesOrderValue(seriesOrder).episodesDescending) 1 else 0,
        onSelect = { i ->
            vm.setSeriesOrder(
                seasonsDescending = seriesOrderValue(seriesOrder).seasonsDescending,
                episodesDescending = i == 1,
            )
        },
        firstFocusRequester = focus,
    )

    StageGroupLabel(stringResource(R.string.content_menu_group_show).uppercase(locale))
    // The toggle reads hideWatched when it is selected, so each press flips whatever value is
    // current.
    StageMenuItem(
        label = stringResource(R.string.content_hide_watched_episodes),
        icon = OwnTVIcon.EYE_OFF,
        value = stringResource(
            if (hideWatchedValue(hideWatched)) R.string.common_on else R.string.common_off,
        ),
        onSelect = { vm.setHideWatched(!hideWatchedValue(hideWatched)) },
    )
}

/**
 * These getters read State.value at call time. A lambda that calls them therefore sees the latest
 * value rather than one captured when the menu was composed.
 */
private fun seriesOrderValue(seriesOrder: State<SeriesViewModel.SeriesOrder>): SeriesViewModel.SeriesOrder =
    seriesOrder.value

private fun hideWatchedValue(hideWatched: State<Boolean>): Boolean =
    hideWatched.value

private fun inHistoryValue(inHistory: State<Boolean>): Boolean =
    inHistory.value

/**
 * The menu closes before the toast appears, and the metadata refetch is started last.
 */
private fun refetchTmdb(
    close: () -> Unit,
    toast: InAppToastState,
    refetchingTmdbMessage: String,
    vm: SeriesViewModel,
    series: SeriesEntity,
) {
    close()
    toast.show(refetchingTmdbMessage)
    vm.refetchSeriesMeta(series)
}

private fun setResumePrompt(
    prompt: MutableState<Pair<EpisodeEntity, Long>?>,
    value: Pair<EpisodeEntity, Long>?,
) {
    prompt.value = value
}

private fun setTmdbNameOpen(
    setTmdbName: MutableState<Boolean>,
    open: Boolean,
) {
    setTmdbName.value = open
}

private fun tmdbNamePrefillValue(
    prefill: MutableState<SeriesViewModel.TmdbNamePrefill?>,
): SeriesViewModel.TmdbNamePrefill? = prefill.value

private fun setTmdbNamePrefill(
    prefill: MutableState<SeriesViewModel.TmdbNamePrefill?>,
    value: SeriesViewModel.TmdbNamePrefill?,
) {
    prefill.value = value
}

/**
 * Closes the name dialog, stores the chosen title and optional year on the series through the view
 * model, and then tells the user a new search has begun.
 */
private fun applyTmdbName(
    vm: SeriesViewModel,
    series: SeriesEntity,
    toast: InAppToastState,
    researchingTmdbMessage: String,
    setTmdbName: MutableState<Boolean>,
    title: String,
    year: Int?,
) {
    setTmdbNameOpen(setTmdbName, false)
    vm.setSeriesTmdbName(series, title, year)
    toast.show(researchingTmdbMessage)
}

/**
 * Follows the same order as applyTmdbName, but removes the stored name instead of setting one.
 */
private fun clearTmdbName(
    vm: SeriesViewModel,
    series: SeriesEntity,
    toast: InAppToastState,
    researchingTmdbMessage: String,
    setTmdbName: MutableState<Boolean>,
) {
    setTmdbNameOpen(setTmdbName, false)
    vm.clearSeriesTmdbName(series)
    toast.show(researchingTmdbMessage)
}

/**
 * Clearing the prompt first keeps the resume question from showing again. Playback then starts at
 * pos before the screen goes fullscreen.
 */
private fun resumeEpisode(
    vm: SeriesViewModel,
    ep: EpisodeEntity,
    pos: Long,
    goFullscreen: () -> Unit,
    resumePrompt: MutableState<Pair<EpisodeEntity, Long>?>,
) {
    setResumePrompt(resumePrompt, null)
    vm.playEpisode(ep, pos)
    goFullscreen()
}

/**
 * Same as resumeEpisode, but playback always starts at position 0L, which ignores the saved
 * position.
 */
private fun startEpisodeOver(
    vm: SeriesViewModel,
    ep: EpisodeEntity,
    goFullscreen: () -> Unit,
    resumePrompt: MutableState<Pair<EpisodeEntity, Long>?>,
) {
    setResumePrompt(resumePrompt, null)
    vm.playEpisode(ep, 0L)
    goFullscreen()
}

@Composable
private fun rememberAirDateLabel(episode: EpisodeEntity, meta: MetadataCacheEntity?): String? {
    val formatAirDate = rememberAirDateFormatter()
    // Returns null with no label when AirDate.of gives null. Otherwise the result is formatted
    // with a formatter remembered for this composition.
    return AirDate.of(episode.airDateMs, meta?.airDate)?.let(formatAirDate)
}

fun seriesTitleInfo(
    series: SeriesEntity,
    meta: MetadataCacheEntity?,
    tmdbWins: Boolean,
): VodTitleInfo {
    // Blank provider strings count as missing, so an empty plot or poster URL falls through to the
    // metadata value.
    val providerPlot = series.plot?.takeIf { it.isNotBlank() }
    val providerPoster = series.posterUrl?.takeIf { it.isNotBlank() }
    val tmdbPoster = MetadataImages.poster(meta?.posterPath)
    // Artwork always prefers the metadata backdrop, whatever tmdbWins is, while logo, genres and
    // cast come only from metadata. Example: with tmdbWins false, a posterUrl of "" and a metadata
    // posterPath, the poster comes from MetadataImages.poster.
    return VodTitleInfo(
        title = series.name,
        logoUrl = MetadataImages.logo(meta?.logoPath),
        artworkUrl = MetadataImages.backdrop(meta?.backdropPath, "w1280") ?: series.backdropUrl?.takeIf { it.isNotBlank() },
        posterUrl = if (tmdbWins) tmdbPoster ?: providerPoster else providerPoster ?: tmdbPoster,
        // Year per-metric winner: provider first normally, TMDB under override.
        year = if (tmdbWins) meta?.year ?: series.year else series.year ?: meta?.year,
        genres = jsonStringList(meta?.genresJson),
        null,
        rating = if (tmdbWins) {
            // Ratings of 0.0 or less count as missing. With tmdbWins false, a provider rating of
            // 0.0 and a metadata rating of 7.5 give 7.5.
            meta?.rating?.takeIf { it > 0.0 } ?: series.rating?.takeIf { it > 0.0 }
        } else {
            series.rating?.takeIf { it > 0.0 } ?: meta?.rating?.takeIf { it > 0.0 }
        },
        qualityBadges = cinematicQualityBadges(series.qualityRank, series.advertisedCapabilities),
        plot = if (tmdbWins) {
            meta?.overview ?: providerPlot
        } else {
            providerPlot ?: meta?.overview
        },
        cast = MetadataCast.parse(meta?.castJson),
    )
}
