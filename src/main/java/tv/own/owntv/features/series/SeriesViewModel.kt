/*
 * Backs the Series tab with state flows in viewModelScope. The catalogue query is one snapshot of
 * sources, selected category, search text, sort, favourites and customize moves; it feeds a paging
 * source and a count, and each new snapshot invalidates the pages. Opening a series resets the
 * detail state and launches one job that fetches episodes from the provider into the database,
 * after which episodes, progress, downloads and next-up follow the opened series from the
 * database. Playback goes through start, which saves the outgoing episode's progress before
 * playing, then records history and marks the series visited.
 */
package tv.own.owntv.features.series

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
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
import tv.own.owntv.core.content.EpisodeOrder
import tv.own.owntv.core.customize.CategoryRestorePlan
import tv.own.owntv.core.customize.CustomizeStore
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.database.dao.set
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.EpisodeEntity
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.WatchHistoryEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.PanelShares
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.ProviderHttp
import tv.own.owntv.core.setup.readSeriesEpisodes
import tv.own.owntv.features.customize.MoveTarget
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.subtitles.SubtitleService
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlayItem

/**
 * The Series tab over the active profile's imported sources: the catalogue of a category as pages
 * (searched, sorted, locked to a category), the opened series' seasons and episodes (asked again
 * from the provider on open), progress and watched marks, favourites, category customizing, the
 * metadata service's data, and playback through [OwnTVPlayer].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SeriesViewModel(
    private val context: Context,
    private val db: OwnTVDatabase,
    private val settings: SettingsRepository,
    private val player: OwnTVPlayer,
    private val metadata: MetadataRepository,
    private val customize: CustomizeStore,
    private val history: HistoryDao,
    private val subtitles: SubtitleService,
    private val http: ProviderHttp = ProviderHttp(),
) : ViewModel() {
    /**
     * Only stored and exposed here; nothing in this class sorts by it.
     */
    data class SeriesOrder(val seasonsDescending: Boolean = false, val episodesDescending: Boolean = false)
    /**
     * hasOverride is true when title and year come from a saved name override rather than from the
     * cleaned series name.
     */
    data class TmdbNamePrefill(val title: String, val year: Int?, val hasOverride: Boolean)
    /**
     * Paired with the episode id it was loaded for; cache is null when the metadata repository has
     * nothing for it.
     */
    data class EpisodeMeta(val episodeId: Long, val cache: MetadataCacheEntity?)
    /**
     * The series id is compared in onSeriesFocused to skip a second lookup for the same series.
     */
    data class SeriesMeta(val seriesId: Long, val cache: MetadataCacheEntity?)

    private val dao = db.seriesDao()
    /**
     * Read on every access, so each call uses the profile that is active at that moment.
     */
    private val profileId: Long get() = settings.activeProfileId.value
    /**
     * Eagerly: every flow built with this starts collecting as the view model is created and runs
     * until viewModelScope ends.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    // ── Catalogue ────────────────────────────────────────────────────────────────

    private val sourceIds: StateFlow<List<Long>> = settings.activeProfileId
        .flatMapLatest { db.sourceDao().observeForProfile(it) }
        .map { list -> list.map { it.id } }
        .state(emptyList())

    /**
     * One category query per source, concatenated in source order; a new id list cancels a lookup
     * still running.
     */
    private val categories: StateFlow<List<CategoryEntity>> = sourceIds
        .mapLatest { ids -> ids.flatMap { db.categoryDao().getForSource(it, MediaType.SERIES) } }
        .state(emptyList())

    /** Favourites, all series, then the sources' categories in the user's order, hidden ones left out. */
    val railItems: StateFlow<List<LiveRailItem>> = combine(categories, customize.version, settings.activeProfileId) { cats, _, pid ->
        val hidden = customize.hiddenCategories(pid).toSet()
        // Folders absent from the saved order get Int.MAX_VALUE and, as sortedBy is stable, keep
        // their source order after the ordered ones: with order [folder 7] and categories 3, 7, 9
        // the rail reads 7, 3, 9.
        val order = customize.categoryOrder(pid)
        val folders = cats.map { LiveRailItem(LiveKey.Folder(it.id), it.name, sourceId = it.sourceId) }
            .filter { it.key.toString() !in hidden }
            .sortedBy { item -> order.indexOf(item.key.toString()).let { if (it < 0) Int.MAX_VALUE else it } }
        // Favourites and All always lead the rail and are never hidden or reordered.
        listOf(LiveRailItem(LiveKey.Favorites), LiveRailItem(LiveKey.All)) + folders
    }.state(listOf(LiveRailItem(LiveKey.Favorites), LiveRailItem(LiveKey.All)))

    /** The hidden categories restoring would bring back, or null when none is hidden. */
    val restorePlan: StateFlow<CategoryRestorePlan?> = combine(categories, customize.version, settings.activeProfileId) { cats, _, pid ->
        val hidden = customize.hiddenCategories(pid)
        // Each hidden key is paired with its category's name, or with the key itself when none of
        // the current sources has that category.
        if (hidden.isEmpty()) null
        else CategoryRestorePlan(hidden, hidden.map { key -> cats.firstOrNull { LiveKey.Folder(it.id).toString() == key }?.name ?: key })
    }.state(null)

    private val chosenKey = MutableStateFlow<LiveKey>(LiveKey.All)
    private val lockedKey = MutableStateFlow<LiveKey?>(null)
    /**
     * A locked key wins: while locked, selectCategory changes chosenKey but selectedKey stays on
     * the locked key until unlock.
     */
    val selectedKey: StateFlow<LiveKey> = combine(chosenKey, lockedKey) { chosen, locked -> locked ?: chosen }.state(LiveKey.All)

    private val query = MutableStateFlow("")
    val searchQuery: StateFlow<String> = query.asStateFlow()
    /**
     * The catalogue query does not read this text; it is only exposed as categoryQuery.
     */
    private val catQuery = MutableStateFlow("")
    val categoryQuery: StateFlow<String> = catQuery.asStateFlow()
    /**
     * Starts at PROVIDER in each new view model; setSortMode only changes this flow.
     */
    private val sort = MutableStateFlow(SettingsRepository.SortMode.PROVIDER)
    val sortMode: StateFlow<SettingsRepository.SortMode> = sort.asStateFlow()
    val vodViewMode: StateFlow<SettingsRepository.VodViewMode> = settings.vodViewMode
    val panelShares: StateFlow<PanelShares?> = settings.panelShares

    /**
     * Follows the active profile, switching to the new profile's favourite series when it changes.
     */
    val favoriteIds: StateFlow<Set<Long>> = settings.activeProfileId
        .flatMapLatest { db.favoriteDao().ids(it, MediaType.SERIES) }.map { it.toSet() }
        .state(emptySet())

    /**
     * Every input the catalogue depends on, in one value; because StateFlow skips equal values, a
     * customize version bump that leaves the moves unchanged does not reload the pages.
     */
    private data class CatalogQuery(
        val sources: List<Long>,
        val key: LiveKey,
        val text: String,
        val sort: SettingsRepository.SortMode,
        val favorites: Set<Long>,
        val moves: List<CustomizeStore.Move>,
    )

    /**
     * There are six inputs, so four are first packed into an array and cast back below; moves are
     * read from the store at the moment a new value is built, for the profile active then.
     */
    private val catalogQuery: StateFlow<CatalogQuery> = combine(
        combine(sourceIds, selectedKey, query, sort) { s, k, q, o -> arrayOf(s, k, q, o) },
        favoriteIds,
        customize.version,
    ) { a, fav, _ ->
        @Suppress("UNCHECKED_CAST")
        CatalogQuery(a[0] as List<Long>, a[1] as LiveKey, a[2] as String, a[3] as SettingsRepository.SortMode, fav, customize.moves(profileId))
    }.state(CatalogQuery(emptyList(), LiveKey.All, "", SettingsRepository.SortMode.PROVIDER, emptySet(), emptyList()))

    /**
     * folder is -1 for non-folder keys; movedIn lists series moved into this folder, movedOut
     * those moved elsewhere without keeping their origin.
     */
    private suspend fun CatalogQuery.rows(limit: Int, offset: Int): List<SeriesEntity> {
        val folder = (key as? LiveKey.Folder)?.id ?: -1L
        val target = (key as? LiveKey.Folder)?.toString()
        val movedIn = moves.filter { it.targetKey == target }.map { it.seriesId }
        val movedOut = moves.filter { !it.keepInOrigin && it.targetKey != target }.map { it.seriesId }
        // Backslash is doubled first, so the backslashes then put before % and _ are not doubled
        // again: 5%_a becomes 5\%\_a.
        val text = this.text.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        // History lists the same series as All here.
        val any = key == LiveKey.All || key == LiveKey.History
        val only = key == LiveKey.Favorites
        return dao.page(sources, any, folder, movedOut, movedIn, only, favorites.toList(), text, sort.name, limit, offset)
    }

    /**
     * Builds the same arguments as rows, minus sort and paging, so the count matches what the
     * pages list; the two must be changed together.
     */
    private suspend fun CatalogQuery.count(): Int {
        val folder = (key as? LiveKey.Folder)?.id ?: -1L
        val target = (key as? LiveKey.Folder)?.toString()
        val movedIn = moves.filter { it.targetKey == target }.map { it.seriesId }
        val movedOut = moves.filter { !it.keepInOrigin && it.targetKey != target }.map { it.seriesId }
        val text = this.text.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        return dao.count(sources, key == LiveKey.All || key == LiveKey.History, folder, movedOut, movedIn, key == LiveKey.Favorites, favorites.toList(), text)
    }

    /**
     * The latest source the Pager created, kept so a catalogue change can invalidate it.
     */
    private var pages: SeriesPages? = null

    /** Pages of the selected category's series; a new query invalidates them, so they load again from the start. */
    val series: Flow<PagingData<SeriesEntity>> =
        Pager(PagingConfig(pageSize = 60, enablePlaceholders = false)) {
            // The query is read when the Pager creates a source, so each source stays on the query
            // of its creation time; an invalidation makes the Pager build a new one on the current
            // value.
            val q = catalogQuery.value
            SeriesPages { limit, offset -> q.rows(limit, offset) }.also { pages = it }
        }.flow.cachedIn(viewModelScope).also {
            // Every new query invalidates the current source; on the first value no source may
            // exist yet, and the safe call skips it.
            viewModelScope.launch { catalogQuery.collect { pages?.invalidate() } }
        }

    /**
     * Recounted for each query, mapLatest dropping a count still running for an older one.
     */
    val count: StateFlow<Int> = catalogQuery.mapLatest { it.count() }.state(0)

    private class SeriesPages(private val rows: suspend (Int, Int) -> List<SeriesEntity>) : PagingSource<Int, SeriesEntity>() {
        // No refresh key, so after an invalidation loading starts again at offset 0.
        override fun getRefreshKey(state: PagingState<Int, SeriesEntity>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SeriesEntity> {
            val offset = params.key ?: 0
            val page = rows(params.loadSize, offset)
            // A short page ends the list: at offset 180, asking 60 and getting 25 gives no next
            // key; prevKey is always null, so loading only appends.
            return LoadResult.Page(page, prevKey = null, nextKey = if (page.size < params.loadSize) null else offset + page.size)
        }
    }

    /** Share of each series' episodes finished, for the series with any progress. */
    val seriesProgress: StateFlow<Map<Long, Float>> = settings.activeProfileId
        .flatMapLatest { dao.observeWatchCounts(it) }
        .map { rows -> rows.filter { it.total > 0 }.associate { it.seriesId to it.done / it.total.toFloat() } }
        .state(emptyMap())

    /**
     * Series ids filled from the profile's history in init and extended each time start plays an
     * episode.
     */
    private val visited = MutableStateFlow<Set<Long>>(emptySet())

    fun isSeriesVisited(id: Long): Boolean = id in visited.value

    /** The first-air (else release) year as text, or "" when neither date gives one. */
    fun seriesYearLabel(releaseDate: String?, firstAirDate: String?): String =
        listOfNotNull(firstAirDate, releaseDate).map { it.trim().take(4) }.firstOrNull { it.length == 4 && it.all(Char::isDigit) }.orEmpty()

    /**
     * While locked, selectedKey is this key whatever category is chosen.
     */
    fun lock(key: LiveKey) {
        lockedKey.value = key
    }

    fun unlock() {
        lockedKey.value = null
    }

    fun selectCategory(key: LiveKey) {
        chosenKey.value = key
    }

    fun onSearchChange(text: String) {
        query.value = text
    }

    fun onCategorySearchChange(text: String) {
        catQuery.value = text
    }

    fun setSortMode(mode: SettingsRepository.SortMode) {
        sort.value = mode
    }

    fun toggleViewMode() {
        viewModelScope.launch { settings.toggleVodViewMode() }
    }

    // ── Customizing ──────────────────────────────────────────────────────────────

    fun toggleFavorite(series: SeriesEntity) {
        // The new state is decided from favoriteIds as it is now, before the write is launched.
        val on = series.id !in favoriteIds.value
        viewModelScope.launch { db.favoriteDao().set(profileId, MediaType.SERIES, series.id, on) }
    }

    /**
     * The same string form that hidden categories, category order and moves are stored under.
     */
    fun folderKey(id: Long): String = LiveKey.Folder(id).toString()

    /**
     * Only folder items of the rail, so hidden categories are never offered as targets.
     */
    val moveTargets: StateFlow<List<MoveTarget>> = railItems
        .map { items -> items.mapNotNull { item -> (item.key as? LiveKey.Folder)?.let { MoveTarget(folderKey(it.id), item.title.orEmpty()) } } }
        .state(emptyList())

    data class MoveRequest(val series: SeriesEntity, val originKey: LiveKey?)

    /**
     * Non-null while the move dialog is open; moveToCategory and exitMoveMode close it.
     */
    private val moving = MutableStateFlow<MoveRequest?>(null)
    val moveMode: StateFlow<MoveRequest?> = moving.asStateFlow()

    fun enterMoveMode(s: SeriesEntity, key: LiveKey?) {
        moving.value = MoveRequest(s, key)
    }

    fun exitMoveMode() {
        moving.value = null
    }

    fun moveToCategory(key: String, id: Long, originKey: String?, targetId: String, keepInOrigin: Boolean) {
        // catalogQuery reads customize.moves again whenever customize.version emits.
        customize.move(profileId, CustomizeStore.Move(id, key, originKey, targetId, keepInOrigin))
        moving.value = null
    }

    fun hideCategory(key: LiveKey) {
        // Favourites, All and History cannot be hidden.
        if (key !is LiveKey.Folder) return
        customize.hideCategory(profileId, key.toString())
        // A hidden category that was chosen falls back to All; a locked key still overrides this.
        if (chosenKey.value == key) chosenKey.value = LiveKey.All
    }

    fun restoreCategory(key: LiveKey) {
        customize.restoreCategory(profileId, key.toString())
    }

    private val movingCategory = MutableStateFlow<LiveKey?>(null)
    val categoryMoveKey: StateFlow<LiveKey?> = movingCategory.asStateFlow()

    fun enterCategoryMoveMode(key: LiveKey) {
        // Only folder categories can be moved.
        if (key is LiveKey.Folder) movingCategory.value = key
    }

    /** Moves the category being moved [step] places along the rail's categories. */
    fun moveCategory(step: Int) {
        val key = movingCategory.value ?: return
        // The visible folders in their current rail order; the whole list is saved, so every
        // visible folder gets an explicit position and hidden ones are not in it.
        val keys = railItems.value.filter { it.key is LiveKey.Folder }.map { it.key.toString() }.toMutableList()
        val from = keys.indexOf(key.toString()).takeIf { it >= 0 } ?: return
        // Clamped to the ends: with keys a, b, c, moving b by 5 puts it last, giving a, c, b.
        val to = (from + step).coerceIn(0, keys.lastIndex)
        // The index is taken after removal; since the list keeps its size, to stays in range.
        keys.add(to, keys.removeAt(from))
        customize.setCategoryOrder(profileId, keys)
    }

    fun exitCategoryMoveMode() {
        movingCategory.value = null
    }

    // ── Opened series ────────────────────────────────────────────────────────────

    private val opened = MutableStateFlow<SeriesEntity?>(null)
    val openedSeries: StateFlow<SeriesEntity?> = opened.asStateFlow()

    /**
     * Read from the database, so episodes refreshEpisodes stores appear here without further
     * calls.
     */
    val episodes: StateFlow<List<EpisodeEntity>> = opened
        .flatMapLatest { s -> s?.let { dao.observeEpisodes(it.id) } ?: flowOf(emptyList()) }
        .state(emptyList())

    private val loading = MutableStateFlow(false)
    val episodesLoading: StateFlow<Boolean> = loading.asStateFlow()
    private val failure = MutableStateFlow<String?>(null)
    val episodesFailure: StateFlow<String?> = failure.asStateFlow()

    /**
     * Keyed by item id, the episode's id.
     */
    val episodeDownloads: StateFlow<Map<Long, DownloadEntity>> = opened
        .flatMapLatest { s -> s?.let { db.downloadDao().observeForSeries(it.id) } ?: flowOf(emptyList()) }
        .map { list -> list.associateBy { it.itemId } }
        .state(emptyMap())

    /**
     * Starts at 1 and is set again on each open and each episode focus.
     */
    private val season = MutableStateFlow(1)
    val selectedSeason: StateFlow<Int> = season.asStateFlow()
    private val lastPlayed = MutableStateFlow<Long?>(null)
    val lastPlayedEpisodeId: StateFlow<Long?> = lastPlayed.asStateFlow()
    private val focusedEpisode = MutableStateFlow<EpisodeEntity?>(null)
    val selectedEpisode: StateFlow<EpisodeEntity?> = focusedEpisode.asStateFlow()
    private val episodeMeta = MutableStateFlow<EpisodeMeta?>(null)
    val selectedEpisodeMeta: StateFlow<EpisodeMeta?> = episodeMeta.asStateFlow()
    private val seriesMeta = MutableStateFlow<SeriesMeta?>(null)
    val selectedSeriesMeta: StateFlow<SeriesMeta?> = seriesMeta.asStateFlow()
    private val focusedSeries = MutableStateFlow<SeriesEntity?>(null)
    val selectedSeries: StateFlow<SeriesEntity?> = focusedSeries.asStateFlow()
    /**
     * Metadata for every episode of the opened series keyed by episode id, reloaded after the
     * fetch on open and after an episode refetch.
     */
    private val seasonMeta = MutableStateFlow<Map<Long, MetadataCacheEntity>>(emptyMap())
    val seasonEpisodeMeta: StateFlow<Map<Long, MetadataCacheEntity>> = seasonMeta.asStateFlow()

    val metadataMode: StateFlow<MetadataMode> = settings.metadataMode
    val episodeViewMode: StateFlow<SettingsRepository.VodViewMode> = settings.episodeViewMode
    val resumeMode: StateFlow<SettingsRepository.ResumeMode> = settings.resumeMode
    val externalPlayerOn: StateFlow<Boolean> = settings.externalPlayer

    /**
     * Rebuilt when either the opened series or the active profile changes; keyed by episode id.
     */
    val episodeProgress: StateFlow<Map<Long, PlaybackProgressEntity>> = combine(opened, settings.activeProfileId) { s, pid -> s to pid }
        .flatMapLatest { (s, pid) -> s?.let { dao.observeProgress(pid, it.id) } ?: flowOf(emptyList()) }
        .map { list -> list.associateBy { it.itemId } }
        .state(emptyMap())

    /** Episodes seen to at least nine tenths (marking one watched saves it as seen to the end). */
    val completedEpisodeIds: StateFlow<Set<Long>> = episodeProgress
        .map { map -> map.values.filter { it.durationMs > 0 && it.positionMs * 10 >= it.durationMs * 9 }.map { it.itemId }.toSet() }
        .state(emptySet())

    /**
     * Only stored and exposed here; nothing in this class filters by it.
     */
    private val hideWatchedState = MutableStateFlow(false)
    val hideWatched: StateFlow<Boolean> = hideWatchedState.asStateFlow()
    private val order = MutableStateFlow(SeriesOrder())
    val seriesOrder: StateFlow<SeriesOrder> = order.asStateFlow()

    /** The last played episode while unfinished, else the one after it; null when none was played. */
    val nextUpEpisodeId: StateFlow<Long?> = combine(episodes, completedEpisodeIds, lastPlayed) { eps, done, last ->
        val sorted = eps.sortedWith(EpisodeOrder.episodes)
        // Example: sorted E1, E2, E3 with E1 last played and E1, E2 done gives E3; a last id that
        // is null or not among the episodes gives -1 and so null.
        val at = sorted.indexOfFirst { it.id == last }
        when {
            at < 0 -> null
            sorted[at].id !in done -> sorted[at].id
            else -> sorted.drop(at + 1).firstOrNull { it.id !in done }?.id
        }
    }.state(null)

    /**
     * One job per open; a new open or closeSeries cancels it.
     */
    private var openJob: Job? = null

    /**
     * Detail state is reset at once, before the launched work below.
     */
    fun openSeries(series: SeriesEntity) {
        opened.value = series
        focusedSeries.value = series
        failure.value = null
        focusedEpisode.value = null
        episodeMeta.value = null
        openJob?.cancel()
        openJob = viewModelScope.launch {
            // Takes the first id the history lists for this series.
            val lastId = history.episodeIdsInHistory(profileId, series.id).firstOrNull()
            lastPlayed.value = lastId
            // The season of the last played episode, else of the first stored episode in
            // EpisodeOrder, else 1; this reads the stored episodes before the provider fetch.
            season.value = lastId?.let { dao.episode(it)?.seasonNumber } ?: dao.episodes(series.id).minWithOrNull(EpisodeOrder.episodes)?.seasonNumber ?: 1
            // Cached series metadata is shown before the network fetch starts.
            seriesMeta.value = SeriesMeta(series.id, metadata.series(series.id))
            loading.value = true
            try {
                refreshEpisodes(series)
            } catch (e: Exception) {
                // The exception message, or its class name when there is none.
                failure.value = e.message ?: e.javaClass.simpleName
            } finally {
                loading.value = false
            }
            // Runs after the fetch, so newly stored episodes are included.
            reloadSeasonMeta(series)
            // Asks the service only when enrichment is on and nothing is cached; a failed lookup
            // is ignored and the cache read again.
            if (metadata.mode.value.enrich && seriesMeta.value?.cache == null) {
                runCatching { metadata.refreshSeries(series) }
                seriesMeta.value = SeriesMeta(series.id, metadata.series(series.id))
            }
        }
    }

    fun openSeriesById(id: Long) {
        // An unknown id opens nothing.
        viewModelScope.launch { dao.series(id)?.let(::openSeries) }
    }

    fun closeSeries() {
        // Focus, season and metadata are left as they are; the next open resets them.
        openJob?.cancel()
        opened.value = null
    }

    /** Asks the provider for the series' episodes now and stores them: known ones updated in place, new ones added. */
    private suspend fun refreshEpisodes(series: SeriesEntity) {
        // No remote id, no source, or an empty answer returns without change, so an empty reply
        // never clears stored episodes.
        val remoteId = series.remoteId ?: return
        val source = db.sourceDao().getById(series.sourceId) ?: return
        val fetched = readSeriesEpisodes(http, source, remoteId)
        if (fetched.isEmpty()) return
        // Episodes are matched by season and episode number; stored episodes the provider no
        // longer lists are kept.
        val known = dao.episodes(series.id).associateBy { it.seasonNumber to it.episodeNumber }
        val (update, insert) = fetched.partition { (it.seasonNumber to it.episodeNumber) in known }
        // Updated episodes keep their stored id and this series' id.
        dao.updateEpisodes(update.map { it.copy(id = known.getValue(it.seasonNumber to it.episodeNumber).id, seriesId = series.id) })
        dao.insertEpisodes(insert.map { it.copy(seriesId = series.id) })
    }

    private suspend fun reloadSeasonMeta(series: SeriesEntity) {
        // Covers all episodes of the series, not only the selected season.
        seasonMeta.value = metadata.episodes(dao.episodes(series.id).map { it.id })
    }

    fun selectSeason(number: Int) {
        season.value = number
    }

    fun onSeriesFocused(series: SeriesEntity) {
        focusedSeries.value = series
        // Already loaded for this series, so no second lookup.
        if (seriesMeta.value?.seriesId == series.id) return
        viewModelScope.launch { seriesMeta.value = SeriesMeta(series.id, metadata.series(series.id)) }
    }

    fun onEpisodeFocused(ep: EpisodeEntity) {
        focusedEpisode.value = ep
        // Focusing an episode also switches to its season.
        season.value = ep.seasonNumber
        viewModelScope.launch { episodeMeta.value = EpisodeMeta(ep.id, metadata.episode(ep.id)) }
    }

    fun setHideWatched(hide: Boolean) {
        hideWatchedState.value = hide
    }

    fun setSeriesOrder(order: SeriesOrder) {
        this.order.value = order
    }

    /**
     * Same as the SeriesOrder overload.
     */
    fun setSeriesOrder(seasonsDescending: Boolean, episodesDescending: Boolean) = setSeriesOrder(SeriesOrder(seasonsDescending, episodesDescending))

    suspend fun isInHistory(series: SeriesEntity): Boolean = history.episodeIdsInHistory(profileId, series.id).isNotEmpty()

    // ── Playback and progress ────────────────────────────────────────────────────

    /** Where the episode was left, or 0 when it was not started or was seen (nearly) to the end. */
    suspend fun episodeStartPosition(ep: EpisodeEntity): Long {
        val p = dao.progress(profileId, MediaType.SERIES, ep.id) ?: return 0L
        // Resumes only before 95 percent, or at any positive position when the duration is
        // unknown: at 2,300,000 of 2,400,000 ms, 230,000,000 is not below 228,000,000, so it
        // starts from 0; between 90 and 95 percent an episode counts as completed yet still
        // resumes.
        return if (p.positionMs > 0 && (p.durationMs <= 0 || p.positionMs * 100 < p.durationMs * 95)) p.positionMs else 0L
    }

    /** Plays at [resumeAt], else where it was left ([resume]) or from the start; [onPlayed] runs once the player has it. */
    fun playEpisode(ep: EpisodeEntity, resumeAt: Long? = null, resume: Boolean = true, onPlayed: () -> Unit = {}) {
        viewModelScope.launch {
            // resumeAt wins over resume; onPlayed runs only when start actually played.
            if (start(ep, resumeAt ?: if (resume) episodeStartPosition(ep) else 0L)) onPlayed()
        }
    }

    /** Plays an episode chosen outside the tab (home's continue row); false when it is not in the catalogue. */
    suspend fun playFromHomeAsync(seriesId: Long, episodeId: Long, resumeMs: Long): Boolean {
        // The episode must belong to the given series, else false without playing.
        val ep = dao.episode(episodeId)?.takeIf { it.seriesId == seriesId } ?: return false
        return start(ep, resumeMs)
    }

    private suspend fun start(ep: EpisodeEntity, startMs: Long): Boolean {
        // A blank address or a missing series returns false before anything is saved or played.
        val url = ep.streamUrl?.takeIf { it.isNotBlank() } ?: return false
        // The opened series is used when it matches, sparing a query.
        val series = opened.value?.takeIf { it.id == ep.seriesId } ?: dao.series(ep.seriesId) ?: return false
        // Must come before play: afterwards player.current is the new item and the outgoing
        // episode's position would be lost.
        saveEpisodeProgressNow()
        player.play(PlayItem(url, MediaType.SERIES, ep.id, playTitle(series, ep), series.sourceId, series.id), startMs)
        history.record(WatchHistoryEntity(profileId, MediaType.SERIES, ep.id, System.currentTimeMillis(), series.id))
        lastPlayed.value = ep.id
        visited.value = visited.value + series.id
        return true
    }

    /**
     * For example "Name · S2 E5".
     */
    private fun playTitle(series: SeriesEntity, ep: EpisodeEntity) = "${series.name} · S${ep.seasonNumber} E${ep.episodeNumber}"

    /** Hands the episode's address to another app. */
    fun playEpisodeExternal(ep: EpisodeEntity) {
        val url = ep.streamUrl?.takeIf { it.isNotBlank() } ?: return
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no app takes the address the error is swallowed; history and last played are still
        // recorded, but the series is not marked visited.
        runCatching { context.startActivity(intent) }
        viewModelScope.launch {
            history.record(WatchHistoryEntity(profileId, MediaType.SERIES, ep.id, System.currentTimeMillis(), ep.seriesId))
            lastPlayed.value = ep.id
        }
    }

    /** Saves where the player is in the episode it plays, if it plays one. */
    fun saveEpisodeProgressNow() {
        // Only series items are saved; a film or channel playing is left alone.
        val item = player.current.value?.takeIf { it.type == MediaType.SERIES } ?: return
        saveEpisodeProgress(item.itemId, player.positionMs(), player.durationMs())
    }

    /**
     * Skipped when the duration is unknown or the position negative; the position is capped at the
     * duration. The returned Job lets a caller wait for the write.
     */
    fun saveEpisodeProgress(episodeId: Long, positionMs: Long, durationMs: Long): Job = viewModelScope.launch {
        if (durationMs > 0 && positionMs >= 0) {
            dao.saveProgress(PlaybackProgressEntity(profileId, MediaType.SERIES, episodeId, positionMs.coerceAtMost(durationMs), durationMs))
        }
    }

    fun setEpisodeWatched(ep: EpisodeEntity, watched: Boolean) {
        viewModelScope.launch {
            if (watched) {
                // Duration from saved progress, else the episode's seconds times 1000, else 1;
                // position equal to duration meets the nine-tenths rule and gives a start position
                // of 0. Example: 1500 seconds saves 1,500,000 of 1,500,000.
                val duration = dao.progress(profileId, MediaType.SERIES, ep.id)?.durationMs?.takeIf { it > 0 }
                    ?: ep.durationSecs?.takeIf { it > 0 }?.times(1000L) ?: 1L
                dao.saveProgress(PlaybackProgressEntity(profileId, MediaType.SERIES, ep.id, duration, duration))
            } else {
                // Unwatching deletes the progress, so the resume point goes too.
                dao.deleteProgress(profileId, MediaType.SERIES, ep.id)
            }
        }
    }

    fun markEpisodeWatched(ep: EpisodeEntity) = setEpisodeWatched(ep, true)

    fun markEpisodeUnwatched(ep: EpisodeEntity) = setEpisodeWatched(ep, false)

    // ── Downloaded subtitles (what the subtitle search downloaded for the episode) ──────────

    suspend fun downloadedSubtitles(ep: EpisodeEntity): List<LinkedSubtitle> = subtitles.linked(MediaType.SERIES, ep.id)

    fun deleteSubtitle(cacheId: Long) {
        // Launched on viewModelScope; nothing here waits for the deletion.
        viewModelScope.launch { subtitles.delete(cacheId) }
    }

    // ── Metadata ─────────────────────────────────────────────────────────────────

    /** Looks the series up again (under [title] and [year] when given, which become its lookup name). */
    fun refetchSeriesMetadata(series: SeriesEntity, title: String? = null, year: Int? = null) {
        viewModelScope.launch {
            // A failed lookup is ignored; the cached value is read again either way.
            runCatching { metadata.refreshSeries(series, title, year) }
            seriesMeta.value = SeriesMeta(series.id, metadata.series(series.id))
        }
    }

    /**
     * Same as refetchSeriesMetadata without a title or year.
     */
    fun refetchSeriesMeta(s: SeriesEntity) = refetchSeriesMetadata(s)

    /**
     * A saved override wins; otherwise the cleaned series name and its year, with hasOverride
     * false.
     */
    suspend fun seriesTmdbNamePrefill(series: SeriesEntity): TmdbNamePrefill =
        metadata.nameOverride(series.id)?.let { TmdbNamePrefill(it.title, it.year, true) }
            ?: TmdbNamePrefill(MetadataRepository.cleanName(series.name), series.year, false)

    /**
     * Only clears the saved override; nothing is looked up again.
     */
    fun resetSeriesTmdbLookup(series: SeriesEntity) = metadata.clearNameOverride(series.id)

    fun setSeriesTmdbName(s: SeriesEntity, title: String, year: Int?) = refetchSeriesMetadata(s, title, year)

    fun clearSeriesTmdbName(s: SeriesEntity) {
        // Clearing first, so the lookup that follows runs without a title or year.
        resetSeriesTmdbLookup(s)
        refetchSeriesMetadata(s)
    }

    fun refetchEpisodeMetadata(series: SeriesEntity, ep: EpisodeEntity) {
        viewModelScope.launch {
            // The episode, then the season map, are read again even when the refresh fails.
            runCatching { metadata.refreshEpisode(series, ep) }
            episodeMeta.value = EpisodeMeta(ep.id, metadata.episode(ep.id))
            reloadSeasonMeta(series)
        }
    }

    /**
     * Same as refetchEpisodeMetadata.
     */
    fun refetchEpisodeMeta(series: SeriesEntity, ep: EpisodeEntity) = refetchEpisodeMetadata(series, ep)

    /** The stream address of a trailer key, from the metadata service. */
    suspend fun trailerUrl(key: String): String? = metadata.trailerUrl(key)

    init {
        viewModelScope.launch {
            // Filled for the profile active at creation and not reloaded when the profile changes.
            visited.value = history.getForProfileType(profileId, MediaType.SERIES).mapNotNull { it.seriesId }.toSet()
        }
    }
}
