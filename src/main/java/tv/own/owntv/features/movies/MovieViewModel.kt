package tv.own.owntv.features.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.set
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlayItem

/**
 * The Movies tab over the active profile's imported sources: the films of a category as pages
 * (searched, sorted), favourites, where each film was left, and playback through [OwnTVPlayer].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MovieViewModel(
    private val db: OwnTVDatabase,
    private val settings: SettingsRepository,
    private val player: OwnTVPlayer,
    private val history: HistoryDao,
) : ViewModel() {
    private val dao = db.movieDao()
    private val profileId: Long get() = settings.activeProfileId.value
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    private val sourceIds: StateFlow<List<Long>> = settings.activeProfileId
        .flatMapLatest { db.sourceDao().observeForProfile(it) }
        .map { list -> list.map { it.id } }
        .state(emptyList())

    private val categories: StateFlow<List<CategoryEntity>> = sourceIds
        .mapLatest { ids -> ids.flatMap { db.categoryDao().getForSource(it, MediaType.MOVIE) } }
        .state(emptyList())

    /** Favourites, all films, then the sources' film categories. */
    val railItems: StateFlow<List<LiveRailItem>> = categories
        .map { cats -> listOf(LiveRailItem(LiveKey.Favorites), LiveRailItem(LiveKey.All)) + cats.map { LiveRailItem(LiveKey.Folder(it.id), it.name, sourceId = it.sourceId) } }
        .state(listOf(LiveRailItem(LiveKey.Favorites), LiveRailItem(LiveKey.All)))

    private val chosenKey = MutableStateFlow<LiveKey>(LiveKey.All)
    val selectedKey: StateFlow<LiveKey> = chosenKey.asStateFlow()
    private val query = MutableStateFlow("")
    val searchQuery: StateFlow<String> = query.asStateFlow()
    private val sort = MutableStateFlow(SettingsRepository.SortMode.PROVIDER)
    val sortMode: StateFlow<SettingsRepository.SortMode> = sort.asStateFlow()
    val vodViewMode: StateFlow<SettingsRepository.VodViewMode> = settings.vodViewMode
    val resumeMode: StateFlow<SettingsRepository.ResumeMode> = settings.resumeMode
    val externalPlayerOn: StateFlow<Boolean> = settings.externalPlayer

    val favoriteIds: StateFlow<Set<Long>> = settings.activeProfileId
        .flatMapLatest { db.favoriteDao().ids(it, MediaType.MOVIE) }.map { it.toSet() }
        .state(emptySet())

    private data class CatalogQuery(val sources: List<Long>, val key: LiveKey, val text: String, val sort: SettingsRepository.SortMode, val favorites: Set<Long>)

    private val catalogQuery: StateFlow<CatalogQuery> = combine(sourceIds, chosenKey, query, sort, favoriteIds) { s, k, q, o, f -> CatalogQuery(s, k, q, o, f) }
        .state(CatalogQuery(emptyList(), LiveKey.All, "", SettingsRepository.SortMode.PROVIDER, emptySet()))

    private fun CatalogQuery.text() = text.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    private suspend fun CatalogQuery.rows(limit: Int, offset: Int): List<MovieEntity> =
        dao.page(sources, key !is LiveKey.Folder, (key as? LiveKey.Folder)?.id ?: -1L, key == LiveKey.Favorites, favorites.toList(), text(), sort.name, limit, offset)

    /** Pages of the selected category's films, refreshed from the start whenever the query changes. */
    val movies: Flow<PagingData<MovieEntity>> = catalogQuery
        .flatMapLatest { q -> Pager(PagingConfig(pageSize = 60, enablePlaceholders = false)) { MoviePages { limit, offset -> q.rows(limit, offset) } }.flow }
        .cachedIn(viewModelScope)

    val count: StateFlow<Int> = catalogQuery
        .mapLatest { q -> dao.count(q.sources, q.key !is LiveKey.Folder, (q.key as? LiveKey.Folder)?.id ?: -1L, q.key == LiveKey.Favorites, q.favorites.toList(), q.text()) }
        .state(0)

    private class MoviePages(private val rows: suspend (Int, Int) -> List<MovieEntity>) : PagingSource<Int, MovieEntity>() {
        override fun getRefreshKey(state: PagingState<Int, MovieEntity>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, MovieEntity> {
            val offset = params.key ?: 0
            val page = rows(params.loadSize, offset)
            return LoadResult.Page(page, prevKey = null, nextKey = if (page.size < params.loadSize) null else offset + page.size)
        }
    }

    /** Where each started film was left, by film id. */
    val progress: StateFlow<Map<Long, PlaybackProgressEntity>> = settings.activeProfileId
        .flatMapLatest { dao.observeProgress(it) }
        .map { list -> list.associateBy { it.itemId } }
        .state(emptyMap())

    private val focused = MutableStateFlow<MovieEntity?>(null)
    val selectedMovie: StateFlow<MovieEntity?> = focused.asStateFlow()

    /** A film to bring into view and focus (from Home or Search), until the screen has done so. */
    private val reveal = MutableStateFlow<MovieEntity?>(null)
    val revealTarget: StateFlow<MovieEntity?> = reveal.asStateFlow()

    fun selectCategory(key: LiveKey) {
        chosenKey.value = key
    }

    fun onSearchChange(text: String) {
        query.value = text
    }

    fun setSortMode(mode: SettingsRepository.SortMode) {
        sort.value = mode
    }

    fun toggleViewMode() {
        viewModelScope.launch { settings.toggleVodViewMode() }
    }

    fun onMovieFocused(movie: MovieEntity) {
        focused.value = movie
    }

    fun toggleFavorite(movie: MovieEntity) {
        val on = movie.id !in favoriteIds.value
        viewModelScope.launch { db.favoriteDao().set(profileId, MediaType.MOVIE, movie.id, on) }
    }

    /** Shows the film in its category with no filter, for the screen to focus. */
    fun revealMovie(movie: MovieEntity) {
        chosenKey.value = movie.categoryId?.let { LiveKey.Folder(it) } ?: LiveKey.All
        query.value = ""
        focused.value = movie
        reveal.value = movie
    }

    fun revealDone() {
        reveal.value = null
    }

    // ── Playback and progress ────────────────────────────────────────────────────

    /** Where the film was left, or 0 when it was not started or was seen (nearly) to the end. */
    suspend fun startPosition(movie: MovieEntity): Long {
        val p = dao.progress(profileId, movie.id) ?: return 0L
        return if (p.positionMs > 0 && (p.durationMs <= 0 || p.positionMs * 100 < p.durationMs * 95)) p.positionMs else 0L
    }

    /** Plays at [resumeAt], else where it was left ([resume]) or from the start; [onPlayed] runs once the player has it. */
    fun play(movie: MovieEntity, resumeAt: Long? = null, resume: Boolean = true, onPlayed: () -> Unit = {}) {
        viewModelScope.launch {
            if (start(movie, resumeAt ?: if (resume) startPosition(movie) else 0L)) onPlayed()
        }
    }

    /** Plays a film chosen outside the tab (Home, Search) at [positionMs]; false when it is not in the catalogue or has no address. */
    suspend fun playByIdAsync(id: Long, positionMs: Long = 0L): Boolean {
        val movie = dao.movie(id) ?: return false
        return start(movie, positionMs)
    }

    private suspend fun start(movie: MovieEntity, startMs: Long): Boolean {
        val url = movie.streamUrl?.takeIf { it.isNotBlank() } ?: return false
        saveProgressNow()
        player.play(PlayItem(url, MediaType.MOVIE, movie.id, movie.name, movie.sourceId), startMs)
        history.record(WatchHistoryEntity(profileId, MediaType.MOVIE, movie.id, System.currentTimeMillis()))
        return true
    }

    /** Saves where the player is in the film it plays, if it plays one. */
    fun saveProgressNow() {
        val item = player.current.value?.takeIf { it.type == MediaType.MOVIE } ?: return
        val positionMs = player.positionMs()
        val durationMs = player.durationMs()
        if (durationMs <= 0 || positionMs < 0) return
        viewModelScope.launch {
            dao.saveProgress(PlaybackProgressEntity(profileId, MediaType.MOVIE, item.itemId, positionMs.coerceAtMost(durationMs), durationMs))
        }
    }
}
