/*
 * Private helpers behind the series screen: small readers and writers for Compose State holders,
 * plus action handlers that take a selected SeriesEntity or LiveRailItem and forward the work to
 * SeriesViewModel. Most series handlers first pass null to the context-series state, then set the
 * follow-up state (trailer, move, details, TMDB name). The category handlers likewise pass null to
 * the context-category state after calling the view model. The last two functions are composable
 * because they read string resources, and they merge provider fields with cached TMDB metadata
 * into a MediaDetailsUi.
 */
package tv.own.owntv.features.series

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import org.json.JSONArray
import tv.own.owntv.R
import tv.own.owntv.core.customize.CategoryRestorePlan
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.metadata.MetadataCast
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.features.customize.MoveTarget
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.shell.components.MediaDetailsUi
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.format.localizedInteger

private fun openMenuFor(openMenu: (SeriesEntity, Int) -> Unit, show: SeriesEntity, index: Int) {
    openMenu(show, index)
}

private fun isInHistory(inHistory: State<Boolean>): Boolean {
    return inHistory.value
}

private fun playTrailerFor(
    trailerKey: String?,
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
    trailerTitle: MutableState<String?>,
    trailerVideoKey: MutableState<String?>,
) {
    // With a null trailerKey nothing is written, so the context series stays set; otherwise the
    // context is cleared before the title and video key are stored.
    trailerKey?.let {
        setContextSeries(contextSeries, null)
        setTrailerTitle(trailerTitle, s.name)
        setTrailerVideoKey(trailerVideoKey, it)
    }
}

private fun enterMoveFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
    selectedKeyState: State<LiveKey?>,
) {
    setContextSeries(contextSeries, null)
    vm.enterMoveMode(s, selectedKey(selectedKeyState))
}

private fun moveOriginFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    selectedKeyState: State<LiveKey?>,
    moveOriginKey: MutableState<String?>,
    railItemsState: State<List<LiveRailItem>>,
    moveOriginName: MutableState<String?>,
    moveItem: MutableState<SeriesEntity?>,
    contextSeries: MutableState<SeriesEntity?>,
) {
    // The origin key depends on the selected rail key: a Folder goes through vm.folderKey, a
    // Custom uses its own id, Favorites uses the fixed "__fav__" key, and any other selection
    // stores null, which later reaches moveToCategoryFor as originKey.
    setMoveOriginKey(moveOriginKey, when (val k = selectedKey(selectedKeyState)) {
        is LiveKey.Folder -> vm.folderKey(k.id)
        is LiveKey.Custom -> k.id
        LiveKey.Favorites -> "__fav__"
        else -> null
    })
    // The origin name is the title of the first rail item whose key equals the selection, or null
    // when no item matches.
    setMoveOriginName(moveOriginName, railItems(railItemsState).firstOrNull { it.key == selectedKey(selectedKeyState) }?.title)
    setMoveItem(moveItem, s)
    setContextSeries(contextSeries, null)
}

private fun showDetailsFor(
    cacheForS: MetadataCacheEntity?,
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
    detailsSeries: MutableState<SeriesEntity?>,
) {
    // Details open only when a metadata cache row exists; with a null cache, even the context
    // series is left set.
    if (cacheForS != null) {
        setContextSeries(contextSeries, null)
        setDetailsSeries(detailsSeries, s)
    }
}

private fun refetchTmdbFor(
    toast: InAppToastState,
    refetchingTmdbMessage: String,
    vm: SeriesViewModel,
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
) {
    setContextSeries(contextSeries, null)
    // The toast is shown before the refetch is requested, so it appears whether or not the refetch
    // later succeeds.
    toast.show(
        refetchingTmdbMessage
    )
    vm.refetchSeriesMeta(s)
}

private fun setTmdbNameFor(
    s: SeriesEntity,
    contextSeries: MutableState<SeriesEntity?>,
    tmdbNameSeries: MutableState<SeriesEntity?>,
) {
    setContextSeries(contextSeries, null)
    setTmdbNameSeries(tmdbNameSeries, s)
}

private fun moveTargetsOf(state: State<List<MoveTarget>>): List<MoveTarget> {
    return state.value
}

private fun moveToCategoryFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    originKey: String?,
    moveItem: MutableState<SeriesEntity?>,
    targetId: String,
    keepInOrigin: Boolean,
) {
    // The item is identified by both its customize key and its raw id; keepInOrigin is passed
    // through unchanged, and moveItem is cleared only after the call returns.
    vm.moveToCategory(
        CustomizeKeys.series(s), s.id,
        originKey, targetId, keepInOrigin,
    )
    setMoveItem(moveItem, null)
}

private fun tmdbNamePrefillOf(
    state: MutableState<SeriesViewModel.TmdbNamePrefill?>,
): SeriesViewModel.TmdbNamePrefill? = state.value

private fun setTmdbNamePrefill(
    state: MutableState<SeriesViewModel.TmdbNamePrefill?>,
    prefill: SeriesViewModel.TmdbNamePrefill?,
) {
    state.value = prefill
}

private fun applyTmdbNameFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    toast: InAppToastState,
    researchingTmdbMessage: String,
    tmdbNameSeries: MutableState<SeriesEntity?>,
    title: String,
    year: Int?,
) {
    // The dialog state is cleared before the new name is sent to the view model and the toast is
    // shown; clearTmdbNameFor follows the same order.
    setTmdbNameSeries(tmdbNameSeries, null)
    vm.setSeriesTmdbName(s, title, year)
    toast.show(researchingTmdbMessage)
}

private fun clearTmdbNameFor(
    vm: SeriesViewModel,
    s: SeriesEntity,
    toast: InAppToastState,
    researchingTmdbMessage: String,
    tmdbNameSeries: MutableState<SeriesEntity?>,
) {
    setTmdbNameSeries(tmdbNameSeries, null)
    vm.clearSeriesTmdbName(s)
    toast.show(researchingTmdbMessage)
}

private fun restorePlanOf(state: State<CategoryRestorePlan?>): CategoryRestorePlan? {
    return state.value
}

private fun hideCategoryFor(
    vm: SeriesViewModel,
    item: LiveRailItem,
    contextCategory: MutableState<LiveRailItem?>,
) {
    // Unlike enterCategoryMoveFor, hiding and restoring also clear the context category
    // afterwards.
    vm.hideCategory(item.key)
    setContextCategory(contextCategory, null)
}

private fun enterCategoryMoveFor(vm: SeriesViewModel, item: LiveRailItem) {
    vm.enterCategoryMoveMode(item.key)
}

private fun restoreCategoryFor(
    vm: SeriesViewModel,
    item: LiveRailItem,
    contextCategory: MutableState<LiveRailItem?>,
) {
    vm.restoreCategory(item.key)
    setContextCategory(contextCategory, null)
}

private fun restoreToContextCategory(
    contextCategoryKeyState: MutableState<LiveKey?>,
    railItemsState: State<List<LiveRailItem>>,
    railFocusRowState: MutableState<Int?>,
    railFocus: FocusRequester,
) {
    val key = contextCategoryKey(contextCategoryKeyState)
    // Finds the rail row of the remembered category; takeIf turns the -1 from indexOfFirst into
    // null. Example: rail keys [A, B, C] and stored key B give row 1.
    val row = key?.let { k ->
        railItems(railItemsState).indexOfFirst { it.key == k }.takeIf { it >= 0 }
    }
    // The stored key is cleared in every case, so this restore runs at most once per remembered
    // category.
    setContextCategoryKey(contextCategoryKeyState, null)
    if (row != null) {
        setRailFocusRow(railFocusRowState, row)
    } else {
        // If the category is gone or no key was stored, focus falls back to the rail requester;
        // any exception from requestFocus is swallowed.
        runCatching { railFocus.requestFocus() }
    }
}

private fun isCatMenuWasOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCatMenuWasOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isCategoryMoveWasOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCategoryMoveWasOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/** Props persistidas como JSON string-array → lista (sin entradas vacías). */
private fun jsonStringList(json: String?): List<String> {
    // A null or blank input yields an empty list, and unparseable JSON also yields an empty list
    // through getOrDefault. Example: ["Drama","","Crime"] gives [Drama, Crime].
    if (json.isNullOrBlank()) return emptyList()
    return runCatching {
        val arr = JSONArray(json)
        (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }.getOrDefault(emptyList())
}

/** Ficha de series: póster, sinopsis, año y rating según qué fuente de metadata tiene prioridad. */
@Composable
private fun buildSeriesDetails(s: SeriesEntity, meta: MetadataCacheEntity?, tmdbWins: Boolean): MediaDetailsUi {
    val pTmdb = MetadataImages.poster(meta?.posterPath)
    val pProv = s.posterUrl?.takeIf { it.isNotBlank() }
    // tmdbWins only sets the order of the two sources. Example: with tmdbWins true and no TMDB
    // poster, the non-blank provider URL is used. Backdrop prefers TMDB whatever the flag.
    val poster = if (tmdbWins) (pTmdb ?: pProv) else (pProv ?: pTmdb)
    val backdrop = MetadataImages.backdrop(meta?.backdropPath) ?: s.backdropUrl?.takeIf { it.isNotBlank() }
    // In the provider-first branch a blank provider plot falls through to the TMDB overview.
    val plot = if (tmdbWins) (meta?.overview ?: s.plot) else (s.plot?.takeIf { it.isNotBlank() } ?: meta?.overview)
    val year = if (tmdbWins) (meta?.year ?: s.year) else (s.year ?: meta?.year)
    // Ratings of zero or below count as missing on both sides. Example: tmdbWins false, provider
    // 0.0 and TMDB 7.5 give 7.5.
    val rating = if (tmdbWins) {
        (meta?.rating?.takeIf { it > 0.0 } ?: s.rating?.takeIf { it > 0.0 })
    } else {
        (s.rating?.takeIf { it > 0.0 } ?: meta?.rating?.takeIf { it > 0.0 })
    }
    // Year and rating are joined with the localized separator, and null parts are dropped.
    // Example: year 2019 and rating 8.1 give the localized year, the separator and the formatted
    // rating. If both are null the line is an empty string.
    val metaLine = listOfNotNull(
        year?.let { localizedInteger(it, false) },
        rating?.let { stringResource(R.string.content_rating, it) },
    ).joinToString(stringResource(R.string.content_metadata_separator))
    return MediaDetailsUi(
        title = s.name,
        backdropUrl = backdrop,
        logoUrl = MetadataImages.logo(meta?.logoPath),
        posterUrl = poster,
        meta = metaLine,
        genres = jsonStringList(meta?.genresJson),
        plot = plot,
        cast = MetadataCast.parse(meta?.castJson),
    )
}

/** Título de episodio: nombre del proveedor o, si está vacío, el número de episodio. */
@Composable
private fun episodeDisplayTitle(episode: EpisodeEntity): String =
    episode.name.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.player_episode_number, episode.episodeNumber)
