package tv.own.owntv.features.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.EpgAutoRefresh
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter

/**
 * The settings screens' view model: the device settings ([settings], changed through [update]),
 * the pinned rows, the watch history, the background picture and the profile's sources.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SettingsViewModel(
    val settings: SettingsRepository,
    private val db: OwnTVDatabase,
    private val importer: SourceImporter,
    private val guides: EpgSourceStore,
    private val epg: EpgRepository,
) : ViewModel() {
    val quickPinnedKeys: StateFlow<List<String>> = settings.quickPinnedKeys
    val chNavEnabled: StateFlow<Boolean> = settings.chNavEnabled
    val chNavUpSkip: StateFlow<Int> = settings.chNavUpSkip
    val chNavDownSkip: StateFlow<Int> = settings.chNavDownSkip

    fun setChNavEnabled(enabled: Boolean) = update { setChNavEnabled(enabled) }
    fun setChNavUpSkip(rows: Int) = update { setChNavUpSkip(rows) }
    fun setChNavDownSkip(rows: Int) = update { setChNavDownSkip(rows) }

    /** Saves a change to the settings. */
    fun update(change: suspend SettingsRepository.() -> Unit) {
        viewModelScope.launch { settings.change() }
    }

    /** Pins the row [key] to the quick settings, or unpins it. */
    fun togglePinned(key: String) = update {
        val keys = quickPinnedKeys.value
        setQuickPinnedKeys(if (key in keys) keys - key else keys + key)
    }

    /** Forgets everything the active profile watched. */
    fun clearWatchHistory() {
        viewModelScope.launch { db.historyDao().clear(settings.activeProfileId.value) }
    }

    /** Makes the picture at [path] the background and removes the one it replaces. */
    fun setNewBackgroundPicture(path: String) {
        viewModelScope.launch {
            val old = settings.backgroundPicture.value
            settings.setBackgroundPicture(path)
            if (old.isNotEmpty() && old != path) withContext(Dispatchers.IO) { File(old).delete() }
        }
    }

    /** The active profile's sources. */
    val sources: StateFlow<List<SourceEntity>> = settings.activeProfileId
        .flatMapLatest { db.sourceDao().observeForProfile(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The source being refreshed, and whether the last refresh failed. */
    private val _refreshing = MutableStateFlow<Long?>(null)
    val refreshing: StateFlow<Long?> = _refreshing.asStateFlow()
    private val _refreshFailed = MutableStateFlow<Long?>(null)
    val refreshFailed: StateFlow<Long?> = _refreshFailed.asStateFlow()

    /** Reads the source from its provider again. */
    fun refreshSource(id: Long) {
        viewModelScope.launch {
            _refreshing.value = id
            _refreshFailed.value = null
            if (!importer.resync(id)) _refreshFailed.value = id
            _refreshing.value = null
        }
    }

    /** Removes the source with everything it imported. */
    fun deleteSource(id: Long) {
        viewModelScope.launch {
            val catalog = db.catalogDao()
            catalog.deleteProgrammesForSource(id)
            catalog.deleteEpisodesForSource(id)
            catalog.deleteChannels(id)
            catalog.deleteMovies(id)
            catalog.deleteSeries(id)
            MediaType.entries.forEach { db.categoryDao().deleteForSource(id, it) }
            db.sourceDao().deletePlaylists(id)
            db.sourceDao().delete(id)
        }
    }

    /**
     * Gives the source the guide feed at [url] (refreshed every 12 hours) and loads it; false when
     * the feed could not be loaded.
     */
    suspend fun addEpgSource(sourceId: Long, url: String): Boolean {
        val address = url.trim()
        val source = db.sourceDao().getById(sourceId) ?: return false
        if (address.isEmpty()) return false
        db.sourceDao().update(source.copy(epgUrl = address, autoEpg = true))
        val guide = guides.ensure(source.name, address, source.userAgent)
        settings.setEpgAutoRefresh(guide.id, EpgRefresh(EpgAutoRefresh.HOURS_12))
        return epg.syncGuide(guide.id)
    }
}
