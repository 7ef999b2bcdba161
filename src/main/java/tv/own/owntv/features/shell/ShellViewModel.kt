/*
 * Holds the shell's state as flows that all start eagerly in the view model's scope, so each has a
 * value before the UI collects it. Most of them key off settings.activeProfileId through
 * flatMapLatest: when the profile changes, the old database queries are dropped and the new
 * profile's queries are observed. The playlist list feeds activePlaylist, and its source id picks
 * the catalogue counts in railCounts. railDetails joins the last watched item of each media type
 * with the profile's downloads. The setters write to the settings repository or the profile DAO in
 * coroutines and return at once, and their effects come back through these flows.
 */
package tv.own.owntv.features.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.CatalogDao
import tv.own.owntv.core.database.dao.DownloadDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.model.DownloadStatus
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.SyncContentTypes
import tv.own.owntv.core.sync.work.CatalogSyncScheduler
import tv.own.owntv.core.theme.FontCustomization

/** Where focus is in the shell: on the rail, or in the section's content. */
enum class ShellLayer { SIDEBAR, CONTENT }

/** The last episode watched, for the Series rail line. */
data class RailEpisode(val series: String, val season: Int, val episode: Int, val resume: Boolean)

/** The rail's detail lines: what was watched last, and the downloads in progress. */
data class RailDetails(
    val lastChannel: String? = null,
    val resumeMovie: String? = null,
    val episode: RailEpisode? = null,
    val downloading: Int = 0,
    /** Share of the running downloads' bytes already fetched, when their sizes are known. */
    val downloadProgress: Float? = null,
)

/**
 * The shell's state: the open section, the active profile and its playlists (one of them active),
 * the rail's counts and detail lines, and the profile and display choices the rail changes.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ShellViewModel(
    private val settings: SettingsRepository,
    private val profileDao: ProfileDao,
    private val sourceDao: SourceDao,
    private val catalogDao: CatalogDao,
    private val historyDao: HistoryDao,
    private val downloadDao: DownloadDao,
    private val syncScheduler: CatalogSyncScheduler,
) : ViewModel() {
    /**
     * Starts on Home. Only selectSection changes it, and it is exposed read-only through
     * selectedSection.
     */
    private val section = MutableStateFlow(MainSection.HOME)
    val selectedSection: StateFlow<MainSection> = section.asStateFlow()

    /**
     * Stays null until both the active id and the profile list have emitted. It is also null when
     * the active id matches no stored profile, for example after that profile is deleted.
     */
    val profile: StateFlow<ProfileEntity?> = combine(settings.activeProfileId, profileDao.observeAll()) { id, all ->
        all.firstOrNull { it.id == id }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * flatMapLatest cancels the previous profile's playlist query each time the active profile id
     * changes, so the list follows only the current profile.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = settings.activeProfileId
        .flatMapLatest { sourceDao.observePlaylists(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Each playlist's name (its source's), by playlist id. */
    val playlistNames: StateFlow<Map<Long, String>> = settings.activeProfileId
        .flatMapLatest { id -> combine(sourceDao.observePlaylists(id), sourceDao.observeForProfile(id)) { p, s -> p to s } }
        .map { (playlists, sources) ->
            val names = sources.associate { it.id to it.name }
            // A playlist whose source is missing from the profile's sources still gets an entry,
            // with an empty name, rather than being left out of the map.
            playlists.associate { it.id to names[it.sourceId].orEmpty() }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** The chosen playlist, or the first when none (or one since removed) was chosen. */
    val activePlaylist: StateFlow<PlaylistEntity?> = combine(playlists, settings.activePlaylistId) { all, id ->
        all.firstOrNull { it.id == id } ?: all.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Pairing the playlist with the profile id re-queries the counts when either one changes. With
     * no active playlist, the three catalogue counts are a constant 0, but the download count
     * still follows the profile.
     */
    val railCounts: StateFlow<Map<MainSection, Int>> = combine(activePlaylist, settings.activeProfileId) { p, id -> p to id }
        .flatMapLatest { (playlist, profileId) ->
            val source = playlist?.sourceId
            // combine emits nothing until each of the four flows has emitted once, so until then
            // the initial emptyMap stays.
            combine(
                source?.let(catalogDao::observeChannelCount) ?: flowOf(0),
                source?.let(catalogDao::observeMovieCount) ?: flowOf(0),
                source?.let(catalogDao::observeSeriesCount) ?: flowOf(0),
                downloadDao.count(profileId),
            ) { channels, movies, series, downloads ->
                mapOf(
                    MainSection.LIVE_TV to channels,
                    MainSection.MOVIES to movies,
                    MainSection.SERIES to series,
                    MainSection.DOWNLOADS to downloads,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * mapLatest cancels a name lookup that is still running when a newer history entry arrives, so
     * a slow lookup cannot overwrite a newer one.
     */
    val railDetails: StateFlow<RailDetails> = settings.activeProfileId
        .flatMapLatest { id ->
            combine(
                lastOfType(id, MediaType.LIVE).mapLatest { it?.let { c -> catalogDao.channel(c)?.name } },
                lastOfType(id, MediaType.MOVIE).mapLatest { it?.let { m -> catalogDao.movieName(m) } },
                historyDao.observeMostRecentOfType(id, MediaType.SERIES).mapLatest { entry ->
                    val episode = entry?.let { catalogDao.episode(it.itemId) } ?: return@mapLatest null
                    // An episode whose series can no longer be found gives no Series line at all,
                    // rather than a line without a series name.
                    val series = catalogDao.seriesName(episode.seriesId) ?: return@mapLatest null
                    RailEpisode(series, episode.seasonNumber, episode.episodeNumber, resume = true)
                },
                downloadDao.observeForProfile(id),
            ) { channel, movie, episode, downloads ->
                val running = downloads.filter { it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.RUNNING }
                // Only queued and running downloads count. If their sizes add up to 0, progress is
                // null instead of dividing by zero. For example, 50 of 200 bytes and 150 of 200
                // bytes give 200 / 400 = 0.5.
                val total = running.sumOf { it.totalBytes }
                // downloading counts queued downloads as well as running ones.
                RailDetails(
                    lastChannel = channel,
                    resumeMovie = movie,
                    episode = episode,
                    downloading = running.size,
                    downloadProgress = if (total > 0) running.sumOf { it.bytesDownloaded }.toFloat() / total else null,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RailDetails())

    /**
     * Gives only the item id of the profile's most recent history entry of that type, or null when
     * there is none. Callers resolve the id to a name.
     */
    private fun lastOfType(profileId: Long, type: MediaType): Flow<Long?> =
        historyDao.observeMostRecentOfType(profileId, type).map { it?.itemId }

    fun selectSection(section: MainSection) {
        this.section.value = section
    }

    fun setAvatar(avatarId: Int) {
        // The active profile id is read when the coroutine runs, so the avatar goes to whichever
        // profile is active at that moment. clearCustomAvatar below works the same way.
        viewModelScope.launch { profileDao.setAvatar(settings.activeProfileId.value, avatarId) }
    }

    fun clearCustomAvatar() {
        viewModelScope.launch { profileDao.clearPicture(settings.activeProfileId.value) }
    }

    fun setUiZoom(percent: Int) {
        viewModelScope.launch { settings.setUiZoom(percent) }
    }

    fun setFontCustomization(customization: FontCustomization) {
        viewModelScope.launch { settings.setFontCustomization(customization) }
    }

    /**
     * Only stores the choice. activePlaylist picks it up through settings.activePlaylistId, and
     * railCounts then follows the new playlist's source.
     */
    fun setActivePlaylist(playlistId: Long) {
        viewModelScope.launch { settings.setActivePlaylistId(playlistId) }
    }

    /**
     * Syncs each of the active profile's playlists whose refresh choice has come due since its
     * last sync. [onStart] (the app coming up) also puts each one's periodic refresh in place.
     */
    fun checkAutoRefresh(onStart: Boolean) {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // first() takes one snapshot of the profile's sources instead of observing them, so
            // each call checks the sources once.
            sourceDao.observeForProfile(settings.activeProfileId.value).first().forEach { source ->
                if (onStart) syncScheduler.schedule(source)
                // Scheduling on start comes before this check, so a source whose refresh choice
                // has no hours still gets its periodic work but is never synced here.
                val hours = source.refresh.hours ?: return@forEach
                // A source that was never synced counts as last synced at time 0, so it is always
                // due.
                val last = source.lastSyncAt ?: 0L
                // Hours become milliseconds. With 6 hours the limit is 21,600,000 ms, so a source
                // last synced seven hours ago is enqueued and one synced five hours ago is not.
                if (now - last >= hours * 3_600_000L) {
                    // With KEEP, WorkManager leaves pending unique work of the same name in place
                    // rather than replacing it, so repeated checks do not restart a sync that is
                    // already waiting.
                    syncScheduler.enqueueSync(source.id, "auto-refresh", SyncContentTypes.enabledOf(source), ExistingWorkPolicy.KEEP)
                }
            }
        }
    }
}
