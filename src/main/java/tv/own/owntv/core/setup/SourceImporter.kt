package tv.own.owntv.core.setup

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.room.withTransaction
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import tv.own.owntv.R
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.programmeRows
import tv.own.owntv.core.settings.EpgAutoRefresh
import tv.own.owntv.core.settings.EpgRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.ImportStage
import tv.own.owntv.core.sync.SyncContentTypes
import tv.own.owntv.core.sync.work.CatalogSyncScheduler

/**
 * Imports a provider's catalogue and guide into the database. The provider is read first; the
 * source and everything it brought are then written in one transaction, so a failed or cancelled
 * import leaves nothing behind. [state] and [progress] follow the import the setup screen started.
 */
class SourceImporter(
    private val db: OwnTVDatabase,
    private val guides: EpgSourceStore,
    private val settings: SettingsRepository,
    private val catalogs: CatalogSyncScheduler,
    private val http: ProviderHttp = ProviderHttp(),
) {
    sealed class ImportState {
        object Idle : ImportState()
        object Running : ImportState()

        /** A backup file that needs its password; [retry] after a wrong one, [sealed] when it holds sealed passwords. */
        data class NeedPassword(val file: File, val retry: Boolean, val sealed: Boolean) : ImportState()

        data class Success(
            val counts: ImportCounts? = null,
            val restoredItems: Int? = null,
            val passwordsOmitted: Boolean = false,
            val skippedSources: Int = 0,
            val invalidLocale: Boolean = false,
            val warnings: List<ImportWarning> = emptyList(),
            val remainder: List<MediaType> = emptyList(),
            val restoredConfiguration: Boolean = false,
            val credentialsEncrypted: Boolean = false,
            val sourceId: Long? = null,
        ) : ImportState()

        data class Failed(val failure: SetupFailure) : ImportState()
    }

    /** Why an import failed, as the setup screen tells it. */
    enum class SetupFailure(@param:StringRes val text: Int) {
        WRONG_LOGIN(R.string.panel_login_invalid),
        ACCOUNT_INACTIVE(R.string.import_failure_inactive),
        UNREACHABLE(R.string.panel_login_network),
        PORTAL_REFUSED(R.string.import_failure_portal),
        NOT_A_PLAYLIST(R.string.import_failure_not_playlist),
        BAD_RESPONSE(R.string.import_failure_bad_response),
        SERVER_ERROR(R.string.import_failure_server),
        EMPTY(R.string.import_failure_empty),
    }

    /** Something an import could not bring but succeeded without. */
    enum class ImportWarning(@param:StringRes val text: Int) {
        GUIDE_FAILED(R.string.import_warning_guide),
    }

    data class ImportCounts(val channels: Int, val movies: Int, val series: Int, val episodes: Int, val programmes: Int)

    private val _state = MutableStateFlow<ImportState>(ImportState.Idle)
    val state: StateFlow<ImportState> = _state.asStateFlow()
    private val _progress = MutableStateFlow<ImportStage?>(null)
    val progress: StateFlow<ImportStage?> = _progress.asStateFlow()
    @Volatile private var running: Job? = null

    /**
     * Imports a new [source] (id 0) and adds it to the profile's playlists; returns its id, or null
     * when the import failed (see [state]) or was cancelled. [guideAutoRefresh] gives the source's
     * guide a 12-hour refresh.
     */
    suspend fun import(profileId: Long, source: SourceEntity, guideAutoRefresh: Boolean = false): Long? {
        _state.value = ImportState.Running
        _progress.value = null
        val result = coroutineScope {
            val work = async {
                try {
                    val types = SyncContentTypes.enabledOf(source)
                    val synced = sync(source.copy(createdAt = System.currentTimeMillis()), types, profileId) {
                        _progress.value = it
                    }
                    registerGuide(synced, guideAutoRefresh)
                    val remainder = MediaType.entries - types.kinds().toSet()
                    ImportState.Success(synced.counts, warnings = synced.warnings, remainder = remainder, sourceId = synced.id)
                } catch (e: ImportException) {
                    ImportState.Failed(e.failure)
                }
            }
            running = work
            val result = try {
                work.await()
            } catch (e: CancellationException) {
                if (!work.isCancelled || !isActive) throw e
                ImportState.Idle
            }
            // A cancelled import has already gone back to Idle, and a later one may be running now.
            if (running === work) {
                running = null
                _progress.value = null
                _state.value = result
            }
            result
        }
        return (result as? ImportState.Success)?.sourceId
    }

    /** Reads an existing source again and replaces its catalogue; false when the provider failed. */
    suspend fun resync(sourceId: Long, types: SyncContentTypes? = null): Boolean {
        val source = db.sourceDao().getById(sourceId) ?: return false
        return try {
            registerGuide(sync(source, types ?: SyncContentTypes.enabledOf(source), null) {}, false)
            true
        } catch (e: ImportException) {
            false
        }
    }

    /** Adds sources imported for another profile to this profile's playlists. */
    suspend fun useExisting(profileId: Long, sources: List<SourceEntity>) {
        for (source in sources) {
            if (db.sourceDao().playlistCount(profileId, source.id) == 0) {
                db.sourceDao().insertPlaylist(PlaylistEntity(profileId = profileId, sourceId = source.id))
            }
        }
        _state.value = ImportState.Success(sourceId = sources.firstOrNull()?.id)
    }

    /** Stops the running import; the screen is back to Idle at once, and nothing of it is kept. */
    fun cancel() {
        running?.cancel()
        running = null
        _progress.value = null
        _state.value = ImportState.Idle
    }

    fun reset() = cancel()

    /** Registers the source's guide feed, marked as loaded when the import brought its programmes. */
    private suspend fun registerGuide(synced: Synced, autoRefresh: Boolean) {
        val source = db.sourceDao().getById(synced.id) ?: return
        val url = source.epgUrl?.takeIf { source.autoEpg } ?: return
        val guide = guides.ensure(source.name, url, source.userAgent)
        if (synced.guideLoaded) guides.update(guide.copy(lastSyncAt = source.lastSyncAt))
        if (autoRefresh) settings.setEpgAutoRefresh(guide.id, EpgRefresh(EpgAutoRefresh.HOURS_12))
    }

    private class Synced(val id: Long, val counts: ImportCounts, val warnings: List<ImportWarning>, val guideLoaded: Boolean)

    /** Reads the provider and writes the source with its catalogue; a new source joins [profileId]'s playlists. */
    private suspend fun sync(
        source: SourceEntity,
        types: SyncContentTypes,
        profileId: Long?,
        stage: (ImportStage) -> Unit,
    ): Synced {
        val warnings = mutableListOf<ImportWarning>()
        val catalog = readCatalog(http, source, types, stage)
        if (catalog.guideFailed) warnings += ImportWarning.GUIDE_FAILED
        if (catalog.channels.isEmpty() && catalog.movies.isEmpty() && catalog.series.isEmpty()) {
            throw ImportException(SetupFailure.EMPTY)
        }
        stage(ImportStage(ImportStage.Step.SAVING))
        val now = System.currentTimeMillis()
        val stored = source.copy(
            epgUrl = source.epgUrl?.takeIf { it.isNotBlank() } ?: catalog.guideUrl,
            lastSyncAt = now,
        )
        var programmes = 0
        var episodes = 0
        val id = db.withTransaction {
            val sources = db.sourceDao()
            val dao = db.catalogDao()
            val id = if (stored.id == 0L) {
                sources.insert(stored).also { sources.insertPlaylist(PlaylistEntity(profileId = profileId ?: 0, sourceId = it)) }
            } else {
                // Only the content types read again are replaced.
                if (types.live) {
                    dao.deleteProgrammesForSource(stored.id)
                    dao.deleteChannels(stored.id)
                }
                if (types.vod) dao.deleteMovies(stored.id)
                if (types.series) {
                    dao.deleteEpisodesForSource(stored.id)
                    dao.deleteSeries(stored.id)
                }
                types.kinds().forEach { db.categoryDao().deleteForSource(stored.id, it) }
                sources.update(stored)
                stored.id
            }
            val categoryIds = catalog.categories.zip(db.categoryDao().insertAll(catalog.categories.map { it.copy(sourceId = id) }))
                .associate { (category, localId) -> (category.type to category.remoteId) to localId }
            val channels = catalog.channels.map { (category, channel) ->
                channel.copy(sourceId = id, categoryId = category?.let { categoryIds[MediaType.LIVE to it] })
            }
            val channelIds = channels.zip(dao.insertChannels(channels))
                .filter { it.first.epgChannelId != null }
                .groupBy({ it.first.epgChannelId!! }, { it.second })
            val guide = programmeRows(catalog.guide, channelIds)
            dao.insertProgrammes(guide)
            programmes = guide.size
            dao.insertMovies(catalog.movies.map { (category, movie) ->
                movie.copy(sourceId = id, categoryId = category?.let { categoryIds[MediaType.MOVIE to it] })
            })
            for ((category, series, list) in catalog.series) {
                val seriesId = dao.insertSeries(
                    series.copy(sourceId = id, categoryId = category?.let { categoryIds[MediaType.SERIES to it] }),
                )
                dao.insertEpisodes(list.map { it.copy(seriesId = seriesId) })
                episodes += list.size
            }
            id
        }
        catalogs.schedule(stored.copy(id = id))
        val counts = ImportCounts(catalog.channels.size, catalog.movies.size, catalog.series.size, episodes, programmes)
        return Synced(id, counts, warnings, catalog.guideUrl != null && types.live && source.autoEpg && !catalog.guideFailed)
    }
}

private fun SyncContentTypes.kinds() =
    listOfNotNull(MediaType.LIVE.takeIf { live }, MediaType.MOVIE.takeIf { vod }, MediaType.SERIES.takeIf { series })

/** The failure's message for the setup screen. */
fun displayText(failure: SourceImporter.SetupFailure, resources: Resources): String = resources.getString(failure.text)
