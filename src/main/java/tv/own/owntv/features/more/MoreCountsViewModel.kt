/*
 * Turns the active profile id into the live state the More screen reads: its favourites by kind,
 * its watch history joined with resume positions and artwork, the number of its sources, the local
 * sync receiver state and the last backup time. Each profile-scoped flow is rebuilt through
 * flatMapLatest when the profile id changes, so rows of the previous profile stop arriving as soon
 * as the switch happens. Every flow becomes a StateFlow started eagerly in viewModelScope, so it
 * holds a value before any page collects it and stops when the ViewModel is cleared.
 */
package tv.own.owntv.features.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import tv.own.owntv.core.backup.LocalSync
import tv.own.owntv.core.backup.ReceiverState
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.LibraryDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository

/** The active profile's favourites, by kind. */
data class Favourites(
    val channels: List<ChannelEntity> = emptyList(),
    val movies: List<MovieEntity> = emptyList(),
    val series: List<SeriesEntity> = emptyList(),
) {
    /**
     * Sum of the three kinds; the Favourites page uses zero here both to show its empty line and
     * to withhold its first-focus entry from More.
     */
    val total: Int get() = channels.size + movies.size + series.size
}

/** When the last backup was written. */
data class LastBackup(val at: Long)

/**
 * One watched item of the history: a channel, a movie or an episode ([seriesId] set), with the
 * resume position and the artwork its row shows.
 */
data class HistoryEntry(
    val type: MediaType,
    val itemId: Long,
    val seriesId: Long,
    val title: String,
    val detail: String?,
    val channel: ChannelEntity?,
    val art: String?,
    val positionMs: Long,
    val durationMs: Long,
    val watchedAt: Long,
)

/** What the More screen counts and lists for the active profile. */
@OptIn(ExperimentalCoroutinesApi::class)
class MoreCountsViewModel(
    settings: SettingsRepository,
    favoriteDao: FavoriteDao,
    library: LibraryDao,
    sources: SourceDao,
    localSync: LocalSync,
) : ViewModel() {
    /**
     * The active profile id; every profile-scoped flow below switches on it.
     */
    private val profile = settings.activeProfileId

    /**
     * Builds one Favourites value from the latest of the three DAO flows; combine emits only after
     * each has emitted once, so until then the empty default given to stateIn is shown.
     */
    val favorites: StateFlow<Favourites> = profile.flatMapLatest { id ->
        combine(favoriteDao.channels(id), favoriteDao.movies(id), favoriteDao.series(id), ::Favourites)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, Favourites())

    /**
     * A new emission of either history rows or progress cancels a lookup still running in
     * mapLatest and starts over, so a burst of updates yields only the latest list.
     */
    val history: StateFlow<List<HistoryEntry>> = profile.flatMapLatest { id ->
        combine(library.history(id), library.progress(id)) { rows, progress -> rows to progress }
            .mapLatest { (rows, progress) ->
                val ids = { type: MediaType -> rows.filter { it.mediaType == type }.map { it.itemId } }
                // Each kind is fetched in one batch by the ids of its rows and keyed by id for the
                // per-row join below.
                val channels = library.channels(ids(MediaType.LIVE)).associateBy { it.id }
                val movies = library.movies(ids(MediaType.MOVIE)).associateBy { it.id }
                val episodes = library.episodes(ids(MediaType.SERIES)).associateBy { it.id }
                // Shows are looked up from the episodes found, not from the rows; distinct keeps a
                // show with several watched episodes from being asked for twice.
                val series = library.series(episodes.values.map { it.seriesId }.distinct()).associateBy { it.id }
                // Progress is keyed by kind and id together, so a movie and an episode with the
                // same numeric id keep separate positions.
                val resume = progress.associateBy { it.mediaType to it.itemId }
                // Rows keep the order the history flow gave; a row whose item the lookups did not
                // return yields null and mapNotNull drops it.
                rows.mapNotNull { row ->
                    val at = resume[row.mediaType to row.itemId]
                    // No progress record means position and duration 0, so playback starts from
                    // the beginning.
                    val pos = at?.positionMs ?: 0L
                    val dur = at?.durationMs ?: 0L
                    when (row.mediaType) {
                        MediaType.LIVE -> channels[row.itemId]?.let {
                            // Channels get position and duration 0 whatever progress holds; the
                            // channel number is the detail and the entity itself is kept on the
                            // entry.
                            HistoryEntry(row.mediaType, it.id, 0, it.name, it.number?.toString(), it, it.logoUrl, 0, 0, row.watchedAt)
                        }
                        MediaType.MOVIE -> movies[row.itemId]?.let {
                            HistoryEntry(row.mediaType, it.id, 0, it.name, it.year?.toString(), null, it.posterUrl, pos, dur, row.watchedAt)
                        }
                        MediaType.SERIES -> episodes[row.itemId]?.let { ep ->
                            val show = series[ep.seriesId]
                            // An episode is titled by its show's name, or by its own name when the
                            // show was not found; season 2, episode 5 named Pilot gives the detail
                            // "S2 E5 · Pilot".
                            HistoryEntry(
                                row.mediaType, ep.id, ep.seriesId, show?.name ?: ep.name,
                                "S${ep.seasonNumber} E${ep.episodeNumber} · ${ep.name}", null,
                                show?.posterUrl, pos, dur, row.watchedAt,
                            )
                        }
                    }
                }
            }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Exposed unchanged from LocalSync.
     */
    val sync: StateFlow<ReceiverState> = localSync.state

    /**
     * The initial value reads the settings flow's current value directly, so a backup time already
     * known is shown at once instead of null until the first map runs.
     */
    val lastBackup: StateFlow<LastBackup?> = settings.lastBackupAt
        .map { at -> at?.let(::LastBackup) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, settings.lastBackupAt.value?.let(::LastBackup))

    /**
     * Count of the active profile's sources, 0 until the first list arrives.
     */
    val playlistCount: StateFlow<Int> = profile.flatMapLatest { id -> sources.observeForProfile(id).map { it.size } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)
}
