/*
 * Home: the hero of what was watched last (its channel or trailer previewing behind it), the
 * continue-watching rows of films and episodes, the recent channels, the trending titles found in
 * the catalogue and the newest films and series. Playing, opening and searching go to the caller.
 */
package tv.own.owntv.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.home.HeroItem
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.launcher.LauncherContinuationItem
import tv.own.owntv.features.shell.components.VodCinematicBackdrop
import tv.own.owntv.features.shell.components.VodPosterArt
import tv.own.owntv.features.shell.components.vodLine
import tv.own.owntv.features.shell.components.vodRating
import tv.own.owntv.features.shell.components.vodRuntime
import tv.own.owntv.player.HeroPreviewEngine
import tv.own.owntv.ui.components.InAppToast
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.rememberInAppToast
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageLiveBadge
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePoster
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Draws one snapshot of `HomeViewModel`'s state. The hero section is built from `state.hero`, and
 * the other rows are drawn only when they have items. Focus and preview bookkeeping live in a few
 * remembered state holders. The small handler objects and the modifiers here share those holders,
 * and each handler is rebuilt only when the callbacks it captures change.
 */
@Composable
fun HomeScreen(
    onPlayMovie: (Long, Long) -> Unit,
    onPlayEpisode: (Long, Long, Long) -> Unit,
    onPlayChannel: (Long, List<ChannelEntity>) -> Unit,
    onActivateTrending: (TrendingHomeItem, () -> Unit) -> Unit,
    onOpenTrendingSearch: (String) -> Unit,
    onOpenMovie: (MovieEntity) -> Unit,
    onOpenSeries: (SeriesEntity) -> Unit,
    onChildFocused: () -> Unit,
    modifier: Modifier = Modifier,
    onEntryHook: ((() -> Boolean) -> Unit)? = null,
    vm: HomeViewModel = koinViewModel(),
) {
    val heroPreviewEngine = koinInject<HeroPreviewEngine>()
    // The `State` object is kept rather than its value, so that `HeroItemPlayHandler` can be given
    // the holder itself.
    val uiState = vm.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    // `previewing` is null whenever the hero preview engine has nothing running.
    val previewing by heroPreviewEngine.current.collectAsStateWithLifecycle()
    val toast = rememberInAppToast()
    // The message is resolved here, during composition, because the trending handler runs outside
    // it and cannot call `stringResource`.
    val unavailable = stringResource(R.string.home_trending_unavailable)

    val heroFocused = remember { mutableStateOf(false) }
    val inRows = remember { mutableStateOf(false) }
    // -1 means no preview is running. Otherwise it is the index of the hero title the preview
    // belongs to.
    val previewIndex = remember { mutableStateOf(-1) }
    // -1 means no hero card is focused.
    val focusedHeroIndex = remember { mutableStateOf(-1) }
    // This is the hero drawn at the top. It keeps the last focused card even after focus moves
    // away.
    val shownHeroIndex = remember { mutableIntStateOf(0) }
    val heroButton = remember { FocusRequester() }
    val firstRow = remember { FocusRequester() }
    val menuFor = remember { mutableStateOf<TrendingHomeItem?>(null) }

    // Rebuilt only when one of the play callbacks changes, so recompositions reuse the same
    // handler.
    val playHero = remember(onPlayMovie, onPlayEpisode, onPlayChannel) { HeroItemPlayHandler(onPlayMovie, onPlayEpisode, onPlayChannel, uiState) }
    val onHeroFocus = remember(vm, heroPreviewEngine, onChildFocused) {
        // This handler is given the same `heroFocused`, `inRows` and `previewIndex` holders that
        // `leaveHero` and the preview effect read and write.
        HeroFocusChangeHandler(heroFocused, vm, heroPreviewEngine, onChildFocused, inRows, previewIndex)
    }
    val onHeroItemFocus = remember(vm, heroPreviewEngine, onChildFocused) {
        HeroItemFocusHandler(heroPreviewEngine, vm, onChildFocused, previewIndex, inRows, focusedHeroIndex)
    }
    val resumeMovie = remember(onPlayMovie) { ContinuationMovieResumer(onPlayMovie) }
    val resumeEpisode = remember(onPlayEpisode) { ContinuationEpisodeResumer(onPlayEpisode) }
    // Also keyed on the message, so a language change rebuilds the handler with the new text.
    val activateTrending = remember(onActivateTrending, unavailable) { TrendingActivateHandler(onActivateTrending, toast, unavailable, vm) }
    val openTrendingSearch = remember(onOpenTrendingSearch) { OpenTrendingSearchHandler(vm, onOpenTrendingSearch) }
    val toggleFavorite = remember(vm) { TrendingFavoriteToggler(vm) }
    val navigateTrending = remember(vm) { TrendingNavigator(vm) }

    // The preview that starts belongs to the hero title focused when it started.
    LaunchedEffect(previewing) {
        // For example, if the third card (index 2) is focused when a preview starts,
        // `previewIndex` becomes 2 and the "preview" badge shows. When the engine stops, it
        // returns to -1 and the badge goes away.
        previewIndex.value = if (previewing != null) focusedHeroIndex.value else -1
    }
    // Negative values are skipped, so when focus leaves the cards the top area still shows the
    // last one focused.
    LaunchedEffect(focusedHeroIndex.value) { focusedHeroIndex.value.takeIf { it >= 0 }?.let { shownHeroIndex.intValue = it } }
    LaunchedEffect(onEntryHook) {
        // Focus tries the hero button and falls back to the first row only if that fails. Both
        // requesters sit inside the hero block, so with no hero items neither is attached.
        // `runCatching` then turns the throwing requests into `false`.
        onEntryHook?.invoke { runCatching { heroButton.requestFocus() }.getOrDefault(false) || runCatching { firstRow.requestFocus() }.getOrDefault(false) }
    }

    // Any focus inside the screen, on any row, reports `onChildFocused`.
    Box(modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) onChildFocused() }) {
        // If the hero list shrinks below the remembered index, the first hero is shown instead.
        // With no hero items, `shown` is null and the whole hero block is left out.
        val shown = state.hero.getOrNull(shownHeroIndex.intValue) ?: state.hero.firstOrNull()
        VodCinematicBackdrop(shown?.let(::heroArt), washed = true, Modifier.align(Alignment.TopEnd))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 40.mpx), verticalArrangement = Arrangement.spacedBy(28.mpx)) {
            if (shown != null) {
                Column(Modifier.padding(horizontal = 84.mpx).width(900.mpx), verticalArrangement = Arrangement.spacedBy(12.mpx)) {
                    // The badge follows `previewIndex`, which the effect above sets from the
                    // engine.
                    if (previewIndex.value >= 0) StageLiveBadge(stringResource(R.string.home_preview))
                    Text(heroTitle(shown), style = stageText(44, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    heroLine(shown)?.let { Text(it, color = StageColors.body, style = stageText(18, 600), maxLines = 1) }
                    // A live hero says Watch and any other says Resume. Both go through the same
                    // play handler.
                    StageButton(
                        stringResource(if (shown is HeroItem.LiveHero) R.string.home_watch else R.string.home_resume),
                        { playHero(shown) },
                        Modifier.focusRequester(heroButton).onFocusChanged { onHeroFocus(it.isFocused) },
                    )
                }
                // Leaving the hero's titles for another row ends their preview.
                val leaveHero = Modifier.onFocusChanged {
                    // `hasFocus` stays true while focus moves between cards in this row. It turns
                    // false only when focus leaves the row. `inRows` is cleared only here, so the
                    // preview is stopped once per exit and only after the row was marked as
                    // entered.
                    if (!it.hasFocus && inRows.value) {
                        inRows.value = false
                        vm.setHeroFocused(false)
                        vm.stopPreview()
                    }
                }
                // This row lists the hero items themselves. It carries the `firstRow` requester
                // and the `leaveHero` modifier.
                PosterRow(stringResource(R.string.home_row_continue), state.hero, firstRow, leaveHero) { index, item ->
                    StagePoster(
                        heroTitle(item),
                        { playHero(item) },
                        HeroCard.width,
                        HeroCard.height,
                        Modifier.onFocusChanged { onHeroItemFocus(index, it.isFocused) },
                        progress = heroProgress(item),
                        showTitle = true,
                    ) { VodPosterArt(heroArt(item), if (item is HeroItem.LiveHero) OwnTVIcon.LIVE_TV else OwnTVIcon.MOVIES) }
                }
            }
            if (state.continueMovies.isNotEmpty()) {
                PosterRow(stringResource(R.string.home_row_continue_movies), state.continueMovies) { _, item -> ContinuePoster(item) { resumeMovie(item) } }
            }
            if (state.continueEpisodes.isNotEmpty()) {
                PosterRow(stringResource(R.string.home_row_continue_episodes), state.continueEpisodes) { _, item -> ContinuePoster(item) { resumeEpisode(item) } }
            }
            if (state.recentLive.isNotEmpty()) {
                PosterRow(stringResource(R.string.home_row_recent_channels), state.recentLive) { _, ch ->
                    StagePoster(ch.name, { onPlayChannel(ch.id, state.recentLive) }, HeroCard.width, HeroCard.height, showTitle = true) {
                        VodPosterArt(ch.logoUrl, OwnTVIcon.LIVE_TV)
                    }
                }
            }
            if (state.trending.isNotEmpty()) {
                PosterRow(stringResource(R.string.home_row_now_trending), state.trending) { index, item ->
                    val favorite = when (item) {
                        is TrendingHomeItem.Movie -> item.movie.id in state.favoriteMovieIds
                        is TrendingHomeItem.Series -> item.series.id in state.favoriteSeriesIds
                    }
                    StagePoster(
                        item.snapshot.canonicalTitle,
                        { activateTrending(item) },
                        Poster.width,
                        Poster.height,
                        Modifier.onFocusChanged { if (it.isFocused) navigateTrending(index) },
                        rating = item.snapshot.rating?.vodRating()?.let { if (favorite) "♥ ★ $it" else "★ $it" },
                        onLongClick = { menuFor.value = item },
                        showTitle = true,
                    ) { VodPosterArt(item.snapshot.posterUrl, if (item is TrendingHomeItem.Series) OwnTVIcon.SERIES else OwnTVIcon.MOVIES) }
                }
            }
            // These rows hide themselves when their list is empty, inside `CatalogueRow`.
            CatalogueRow(stringResource(R.string.home_row_newest_movies), state.newestMovies, MovieIdSelector, MovieNameSelector, MoviePosterSelector, OwnTVIcon.MOVIES, onOpenMovie)
            CatalogueRow(stringResource(R.string.home_row_newest_series), state.newestSeries, SeriesIdSelector, SeriesNameSelector, SeriesPosterSelector, OwnTVIcon.SERIES, onOpenSeries)
        }
    }

    // A trending title's options: favourite it, or search the catalogue for its name.
    menuFor.value?.let { item ->
        val close = { menuFor.value = null }
        // Recomputed from the current state, so after a toggle the label offers the opposite
        // action.
        val favorite = when (item) {
            is TrendingHomeItem.Movie -> item.movie.id in state.favoriteMovieIds
            is TrendingHomeItem.Series -> item.series.id in state.favoriteSeriesIds
        }
        StagePopup(close, title = item.snapshot.canonicalTitle, subtitle = vodLine(item.snapshot.year, item.snapshot.rating, null)) {
            // Favourite toggles and then closes. Search closes first and then hands the title to
            // the caller.
            StageMenuItem(stringResource(if (favorite) R.string.content_remove_favourite else R.string.content_add_favourite), { toggleFavorite(item); close() }, icon = OwnTVIcon.FAVORITE)
            StageMenuItem(stringResource(R.string.home_trending_search), { close(); openTrendingSearch(item) }, icon = OwnTVIcon.LIST)
        }
    }
    // Composed last, so the toast is drawn above the rows and the popup.
    InAppToast(toast)
}

/**
 * The getters compute the `mpx` size on each read instead of storing it.
 */
private object HeroCard {
    val width: Dp get() = 300.mpx
    val height: Dp get() = 169.mpx
}

private object Poster {
    val width: Dp get() = 150.mpx
    val height: Dp get() = 225.mpx
}

private fun heroTitle(item: HeroItem): String = when (item) {
    is HeroItem.MovieHero -> item.movie.name
    is HeroItem.SeriesHero -> item.series.name
    is HeroItem.LiveHero -> item.channel.name
}

/**
 * A series prefers its backdrop and falls back to its poster. A film uses its poster, and a
 * channel its logo.
 */
private fun heroArt(item: HeroItem): String? = when (item) {
    is HeroItem.MovieHero -> item.movie.posterUrl
    is HeroItem.SeriesHero -> item.series.backdropUrl ?: item.series.posterUrl
    is HeroItem.LiveHero -> item.channel.logoUrl
}

private fun heroProgress(item: HeroItem): Float? = when (item) {
    is HeroItem.MovieHero -> fraction(item.positionMs, item.durationMs)
    is HeroItem.SeriesHero -> fraction(item.positionMs, item.durationMs)
    is HeroItem.LiveHero -> null
}

/**
 * For example, 30 of 120 minutes gives 0.25, and a position past the end clamps to 1. A duration
 * of 0 or less gives null, so no bar is drawn.
 */
private fun fraction(positionMs: Long, durationMs: Long): Float? =
    if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else null

/** The hero's facts: the episode, and the time left of a started title. */
@Composable
private fun heroLine(item: HeroItem): String? {
    // Time left is the duration minus the position, such as 120 − 30 = 90 minutes, passed on as
    // 5400 seconds. Zero or negative results, live channels among them, give no "left" text.
    val left = when (item) {
        is HeroItem.MovieHero -> item.durationMs - item.positionMs
        is HeroItem.SeriesHero -> item.durationMs - item.positionMs
        is HeroItem.LiveHero -> 0L
    }.takeIf { it > 0 }?.let { stringResource(R.string.home_time_left, (it / 1000).toInt().vodRuntime()) }
    // An episode's line joins the season and episode, the episode name and the time left with " ·
    // ", skipping nulls. A blank result turns into null, and then no line is drawn.
    return when (item) {
        is HeroItem.MovieHero -> vodLine(item.movie.year, item.movie.rating, left)
        is HeroItem.SeriesHero -> listOfNotNull(stringResource(R.string.content_season_episode, item.episode.seasonNumber, item.episode.episodeNumber), item.episode.name, left).joinToString(" · ")
        is HeroItem.LiveHero -> stringResource(R.string.common_nav_live_tv)
    }.takeIf { it.isNotBlank() }
}

@Composable
private fun ContinuePoster(item: LauncherContinuationItem, onClick: () -> Unit) {
    // Progress uses the same clamped fraction as the hero cards. The placeholder is always the
    // movies icon.
    StagePoster(item.title, onClick, Poster.width, Poster.height, progress = fraction(item.positionMs, item.durationMs), showTitle = true) {
        VodPosterArt(item.posterUrl, OwnTVIcon.MOVIES)
    }
}

/** A titled row; its title is also the row's description, so it can be told from the other rows. */
@Composable
private fun <T> PosterRow(
    title: String,
    items: List<T>,
    focus: FocusRequester? = null,
    modifier: Modifier = Modifier,
    content: @Composable (Int, T) -> Unit,
) {
    // The optional requester goes on the `LazyRow`, not on a card, and items have no keys, so they
    // are tracked by position.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.mpx)) {
        Text(title, Modifier.padding(horizontal = 84.mpx), style = stageText(22, 700))
        LazyRow(
            Modifier.fillMaxWidth().semantics { contentDescription = title }.then(if (focus != null) Modifier.focusRequester(focus) else Modifier),
            contentPadding = PaddingValues(horizontal = 84.mpx),
            horizontalArrangement = Arrangement.spacedBy(20.mpx),
        ) {
            itemsIndexed(items) { index, item -> content(index, item) }
        }
    }
}

/** A row of catalogue titles, the focused one named beside the row's title. */
@Composable
private fun <T> CatalogueRow(
    title: String,
    items: List<T>,
    id: (T) -> Long,
    name: (T) -> String,
    poster: (T) -> String?,
    placeholder: OwnTVIcon,
    onOpen: (T) -> Unit,
) {
    // An empty list draws nothing, not even the row's title.
    if (items.isEmpty()) return
    // -1 means no poster focused. The index is not reset when `items` changes, and `getOrNull`
    // below makes an out-of-range index show no name.
    val posterIndex = remember { mutableIntStateOf(-1) }
    val setIndex = remember { PosterIndexSetter(posterIndex) }
    val focused = items.getOrNull(posterIndex.intValue)?.let(name)
    Column(verticalArrangement = Arrangement.spacedBy(14.mpx)) {
        Row(Modifier.padding(horizontal = 84.mpx), horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.Bottom) {
            Text(title, style = stageText(22, 700))
            focused?.let { Text(it, color = StageColors.muted, style = stageText(18, 600), maxLines = 1) }
        }
        LazyRow(
            Modifier.fillMaxWidth().height(Poster.height + 8.mpx).semantics { contentDescription = title },
            contentPadding = PaddingValues(horizontal = 84.mpx),
            horizontalArrangement = Arrangement.spacedBy(20.mpx),
        ) {
            // Keys come from the caller's `id` selector, so focus stays on the same title when the
            // list updates.
            itemsIndexed(items, key = { _, item -> id(item) }) { index, item ->
                StagePoster(name(item), { onOpen(item) }, Poster.width, Poster.height, Modifier.onFocusChanged { if (it.isFocused) setIndex(index) }) {
                    VodPosterArt(poster(item), placeholder)
                }
            }
        }
    }
}
