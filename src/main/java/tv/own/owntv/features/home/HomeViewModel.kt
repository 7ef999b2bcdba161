package tv.own.owntv.features.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.customize.CustomizeStore
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.home.HeroItem
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.home.TrendingSnapshot
import tv.own.owntv.core.home.TrendingSource
import tv.own.owntv.core.launcher.LauncherContinuationItem
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.player.HeroPreviewEngine
import tv.own.owntv.player.PlayItem

enum class ContinueKind { LIVE, MOVIE, EPISODE }

/** What "continue last watched" resumes: the ids of [kind] that apply, and where it was left. */
data class ContinueTarget(
    val kind: ContinueKind,
    val channelId: Long = 0L,
    val movieId: Long = 0L,
    val seriesId: Long = 0L,
    val episodeId: Long = 0L,
    val positionMs: Long = 0L,
)

/** Home's rows: the hero, continue watching, recent channels, trending and the newest titles. */
data class HomeUiState(
    val hero: List<HeroItem> = emptyList(),
    val continueMovies: List<LauncherContinuationItem> = emptyList(),
    val continueEpisodes: List<LauncherContinuationItem> = emptyList(),
    val recentLive: List<ChannelEntity> = emptyList(),
    val trending: List<TrendingHomeItem> = emptyList(),
    val newestMovies: List<MovieEntity> = emptyList(),
    val newestSeries: List<SeriesEntity> = emptyList(),
    val favoriteMovieIds: Set<Long> = emptySet(),
    val favoriteSeriesIds: Set<Long> = emptySet(),
)

/**
 * Home over the active profile's watch history and progress, its imported sources and the
 * metadata service's trending list (matched against the catalogue). The hero previews the focused
 * title on [HeroPreviewEngine] after a short pause.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(
    private val db: OwnTVDatabase,
    private val settings: SettingsRepository,
    private val customize: CustomizeStore,
    private val metadata: MetadataRepository,
    private val trendingSource: TrendingSource,
    private val heroEngine: HeroPreviewEngine,
) : ViewModel() {
    private val home = db.homeDao()
    private val profileId: Long get() = settings.activeProfileId.value
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    private val sourceIds: StateFlow<List<Long>> = settings.activeProfileId
        .flatMapLatest { db.sourceDao().observeForProfile(it) }
        .map { list -> list.map { it.id } }
        .state(emptyList())

    private data class Watched(
        val hero: List<HeroItem>,
        val movies: List<LauncherContinuationItem>,
        val episodes: List<LauncherContinuationItem>,
        val live: List<ChannelEntity>,
        val last: ContinueTarget?,
    )

    private val watched: StateFlow<Watched> = settings.activeProfileId
        .flatMapLatest { pid -> combine(home.observeHistory(pid, HISTORY_LIMIT), home.observeProgress(pid)) { h, p -> h to p } }
        .mapLatest { (history, progress) -> resolve(history, progress) }
        .state(Watched(emptyList(), emptyList(), emptyList(), emptyList(), null))

    /** The history's titles, newest first: unfinished films and episodes (one per series) and channels. */
    private suspend fun resolve(history: List<WatchHistoryEntity>, progress: List<PlaybackProgressEntity>): Watched {
        val left = progress.associateBy { it.mediaType to it.itemId }
        fun unfinished(type: MediaType, id: Long) = left[type to id]?.takeIf { it.positionMs > 0 && (it.durationMs <= 0 || it.positionMs * 100 < it.durationMs * 95) }
        val movies = home.movies(history.filter { it.mediaType == MediaType.MOVIE }.map { it.itemId }).associateBy { it.id }
        val episodes = home.episodes(history.filter { it.mediaType == MediaType.SERIES }.map { it.itemId }).associateBy { it.id }
        val series = home.series(episodes.values.map { it.seriesId }.distinct()).associateBy { it.id }
        val channels = home.channels(history.filter { it.mediaType == MediaType.LIVE }.map { it.itemId }).associateBy { it.id }
        val hero = mutableListOf<HeroItem>()
        val continueMovies = mutableListOf<LauncherContinuationItem>()
        val continueEpisodes = mutableListOf<LauncherContinuationItem>()
        val live = mutableListOf<ChannelEntity>()
        val seenSeries = mutableSetOf<Long>()
        var last: ContinueTarget? = null
        for (entry in history) {
            when (entry.mediaType) {
                MediaType.LIVE -> {
                    val ch = channels[entry.itemId] ?: continue
                    if (last == null) last = ContinueTarget(ContinueKind.LIVE, channelId = ch.id)
                    if (hero.none { it is HeroItem.LiveHero }) hero += HeroItem.LiveHero(ch)
                    live += ch
                }
                MediaType.MOVIE -> {
                    val movie = movies[entry.itemId] ?: continue
                    val p = unfinished(MediaType.MOVIE, movie.id) ?: continue
                    if (last == null) last = ContinueTarget(ContinueKind.MOVIE, movieId = movie.id, positionMs = p.positionMs)
                    hero += HeroItem.MovieHero(movie, p.positionMs, p.durationMs)
                    continueMovies += LauncherContinuationItem(MediaType.MOVIE, movie.id, movie.id, movie.name, movie.year?.toString(), movie.posterUrl, p.positionMs, p.durationMs, entry.watchedAt)
                }
                MediaType.SERIES -> {
                    val ep = episodes[entry.itemId] ?: continue
                    val s = series[ep.seriesId] ?: continue
                    val p = unfinished(MediaType.SERIES, ep.id) ?: continue
                    if (!seenSeries.add(s.id)) continue
                    if (last == null) last = ContinueTarget(ContinueKind.EPISODE, seriesId = s.id, episodeId = ep.id, positionMs = p.positionMs)
                    hero += HeroItem.SeriesHero(s, ep, p.positionMs, p.durationMs)
                    continueEpisodes += LauncherContinuationItem(MediaType.SERIES, s.id, ep.id, s.name, "S${ep.seasonNumber} E${ep.episodeNumber} · ${ep.name}", s.posterUrl, p.positionMs, p.durationMs, entry.watchedAt)
                }
            }
        }
        return Watched(hero.take(HERO_LIMIT), continueMovies, continueEpisodes, live.take(ROW_LIMIT), last)
    }

    /** What the player-wide "continue last watched" resumes: the newest title of the history. */
    val continueTarget: StateFlow<ContinueTarget?> = watched.map { it.last }.state(null)

    private val snapshots = MutableStateFlow<List<TrendingSnapshot>>(emptyList())
    private val refreshes = MutableStateFlow(0)
    private val favorites = MutableStateFlow(customize.favoriteMovies(profileId) to customize.favoriteSeries(profileId))

    private val trending: StateFlow<List<TrendingHomeItem>> = combine(snapshots, sourceIds, refreshes) { s, ids, _ -> s to ids }
        .mapLatest { (s, ids) -> match(s, ids) }
        .state(emptyList())

    /** The trending titles found in the catalogue, in the service's order, each once. */
    private suspend fun match(list: List<TrendingSnapshot>, sourceIds: List<Long>): List<TrendingHomeItem> {
        if (list.isEmpty() || sourceIds.isEmpty()) return emptyList()
        val movies = db.movieDao().movies(sourceIds)
        val series = home.seriesOf(sourceIds)
        return list.mapNotNull { find(it, movies, series) }
    }

    private fun find(snapshot: TrendingSnapshot, movies: List<MovieEntity>, series: List<SeriesEntity>): TrendingHomeItem? =
        if (snapshot.isSeries) series.firstOrNull { snapshot.matches(it.name, it.year) }?.let { TrendingHomeItem.Series(it, snapshot) }
        else movies.firstOrNull { snapshot.matches(it.name, it.year) }?.let { TrendingHomeItem.Movie(it, snapshot) }

    private val newest: StateFlow<Pair<List<MovieEntity>, List<SeriesEntity>>> = sourceIds
        .flatMapLatest { ids ->
            if (ids.isEmpty()) flowOf(emptyList<MovieEntity>() to emptyList())
            else combine(db.movieDao().observeNewest(ids, ROW_LIMIT), home.observeNewestSeries(ids, ROW_LIMIT)) { m, s -> m to s }
        }
        .state(emptyList<MovieEntity>() to emptyList())

    val uiState: StateFlow<HomeUiState> = combine(watched, trending, newest, favorites) { w, t, n, f ->
        HomeUiState(w.hero, w.movies, w.episodes, w.live, t, n.first, n.second, f.first, f.second)
    }.state(HomeUiState())

    /**
     * Asks the metadata service for the trending list again (keeping the last one when it can't be
     * reached) and finds its titles in the catalogue again.
     */
    fun refresh() {
        viewModelScope.launch {
            runCatching { trendingSource.week() }.onSuccess { snapshots.value = it }
            refreshes.value++
        }
    }

    /** The trending title as the catalogue has it now (found again by name after a refresh), or null when it is gone. */
    suspend fun revalidateTrendingItem(item: TrendingHomeItem): TrendingHomeItem? {
        val ids = sourceIds.value
        val stillThere = when (item) {
            is TrendingHomeItem.Movie -> db.movieDao().movie(item.movie.id)?.takeIf { it.sourceId in ids }?.let { TrendingHomeItem.Movie(it, item.snapshot) }
            is TrendingHomeItem.Series -> home.series(listOf(item.series.id)).firstOrNull()?.takeIf { it.sourceId in ids }?.let { TrendingHomeItem.Series(it, item.snapshot) }
        }
        return stillThere ?: match(listOf(item.snapshot), ids).firstOrNull()
    }

    fun toggleTrendingFavorite(item: TrendingHomeItem) {
        when (item) {
            is TrendingHomeItem.Movie -> customize.toggleFavoriteMovie(profileId, item.movie.id)
            is TrendingHomeItem.Series -> customize.toggleFavoriteSeries(profileId, item.series.id)
        }
        favorites.value = customize.favoriteMovies(profileId) to customize.favoriteSeries(profileId)
    }

    /** The trending row's focus moved to [index]: the titles next to it are the ones the user may open. */
    fun navigateTrending(index: Int) {
        trendingIndex.value = index.coerceIn(0, (trending.value.size - 1).coerceAtLeast(0))
    }

    private val trendingIndex = MutableStateFlow(0)
    val focusedTrendingIndex: StateFlow<Int> = trendingIndex.asStateFlow()

    // ── Hero preview ─────────────────────────────────────────────────────────────

    private var heroFocused = false
    private var heroIndex = 0
    private var previewJob: Job? = null

    fun setHeroFocused(focused: Boolean) {
        heroFocused = focused
        schedulePreview()
    }

    fun onHeroUserNavigate(index: Int) {
        heroIndex = index
        schedulePreview()
    }

    /** While a hero title keeps the focus for [PREVIEW_DELAY_MS], its channel (or its series' trailer) plays behind the hero. */
    private fun schedulePreview() {
        previewJob?.cancel()
        if (!heroFocused) return
        val item = uiState.value.hero.getOrNull(heroIndex) ?: return
        previewJob = viewModelScope.launch {
            delay(PREVIEW_DELAY_MS)
            previewOf(item)?.let(heroEngine::play)
        }
    }

    private suspend fun previewOf(item: HeroItem): PlayItem? = when (item) {
        is HeroItem.LiveHero -> item.channel.streamUrl?.takeIf { it.isNotBlank() }
            ?.let { PlayItem(it, MediaType.LIVE, item.channel.id, item.channel.name, item.channel.sourceId) }
        is HeroItem.SeriesHero -> metadata.series(item.series.id)?.trailerKey?.takeIf { metadata.mode.value.enrich }
            ?.let { metadata.trailerUrl(it) }
            ?.let { PlayItem(it, MediaType.SERIES, item.episode.id, item.series.name, item.series.sourceId, item.series.id) }
        is HeroItem.MovieHero -> null
    }

    fun stopPreview() {
        previewJob?.cancel()
        heroEngine.stop()
    }

    override fun onCleared() {
        stopPreview()
    }

    init {
        refresh()
        viewModelScope.launch {
            settings.activeProfileId.collect { favorites.value = customize.favoriteMovies(it) to customize.favoriteSeries(it) }
        }
    }

    companion object {
        const val PREVIEW_DELAY_MS = 1_500L
        private const val HISTORY_LIMIT = 60
        private const val HERO_LIMIT = 5
        private const val ROW_LIMIT = 20
    }
}
