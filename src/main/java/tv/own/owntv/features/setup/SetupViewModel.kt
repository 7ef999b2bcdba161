/*
 * Runs the setup wizard and the panel login. Profile creation runs in profileJob, and start,
 * useExisting and availableExistingSources join it first, so they read the new profile's id rather
 * than the old one. The screen state merges the importer's own state with restoreState, which a
 * backup restore fills and which wins while it is not null. Phone receivers go through listen,
 * which keeps at most one LocalReceiver and turns each post into either a RemotePayload or a
 * cached backup file. After an import whose guide was not loaded, pendingGuide holds the source
 * until its prompt is synced, dismissed or handed to a background sync.
 */
package tv.own.owntv.features.setup

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.backup.LocalReceiver
import tv.own.owntv.core.backup.ReceiverState
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.setup.SourceImporter.ImportState
import tv.own.owntv.core.sync.ImportStage
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.core.sync.work.EpgSyncScheduler
import tv.own.owntv.features.settings.EpgSyncUi

/**
 * The setup wizard's and the panel login's view model: it creates the profile, starts imports
 * through the [SourceImporter], restores backups, runs the phone receivers and asks about the
 * guide of a new playlist.
 */
class SetupViewModel(
    private val context: Context,
    private val importer: SourceImporter,
    private val profiles: ProfileDao,
    private val sources: SourceDao,
    private val settings: SettingsRepository,
    private val backup: BackupManager,
    private val guides: EpgSourceStore,
    private val epg: EpgRepository,
    private val epgScheduler: EpgSyncScheduler,
) : ViewModel() {
    // A backup restore reports through the same screen state as an import.
    private val restoreState = MutableStateFlow<ImportState?>(null)
    /**
     * restore ?: import: while restoreState holds anything, for example Running during a restore,
     * the importer's state is hidden; setting it back to null shows the importer again.
     */
    val state: StateFlow<ImportState> = combine(importer.state, restoreState) { import, restore -> restore ?: import }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ImportState.Idle)
    val progress: StateFlow<ImportStage?> = importer.progress

    /**
     * _epgSync and pendingGuide move together: start sets both, and dismissPendingEpg clears both.
     */
    private val _epgSync = MutableStateFlow(EpgSyncUi())
    val epgSync: StateFlow<EpgSyncUi> = _epgSync.asStateFlow()
    private var pendingGuide: SourceEntity? = null

    private val _remoteState = MutableStateFlow(ReceiverState())
    val remoteState: StateFlow<ReceiverState> = _remoteState.asStateFlow()
    private val payload = MutableStateFlow<RemotePayload?>(null)
    /**
     * filterNotNull hides the null that consumeRemotePayload writes, so collectors see only
     * payloads that have actually arrived.
     */
    val remotePayloads: Flow<RemotePayload> = payload.filterNotNull()

    /** The playlist last sent from a phone, until the form has taken it. */
    val remotePayload: RemotePayload? get() = payload.value
    /**
     * With one buffer slot, the receiver callback can hand over a file through tryEmit without
     * suspending. There is no replay, so a file emitted while nothing collects remoteBackups is
     * not kept for a later collector.
     */
    private val backups = MutableSharedFlow<File>(extraBufferCapacity = 1)
    val remoteBackups: Flow<File> = backups
    /**
     * Assigned only after the server has started; stopRemoteListener stops it and clears it.
     */
    private var receiver: LocalReceiver? = null

    // A profile being made; what belongs to the active profile waits for it.
    private var profileJob: Job? = null

    /** Playlists of other profiles that the active profile does not have yet. */
    suspend fun availableExistingSources(): List<SourceEntity> {
        // Waits for a profile still being created, so the active id read next is the new one.
        profileJob?.join()
        // first() takes one snapshot of the active profile's playlists from the observing flow.
        val own = sources.observeForProfile(settings.activeProfileId.value).first().map { it.id }.toSet()
        // A playlist counts as available when its id is not among the active profile's own ids.
        return sources.getAllOnce().filter { it.id !in own }
    }

    fun createProfile(name: String, avatarId: Int, isKid: Boolean, pin: String?, picture: File?, onCreated: () -> Unit = {}) {
        // A second call replaces the stored job, so later joins wait only for the newest profile.
        // onCreated runs after the new id has been made active.
        profileJob = viewModelScope.launch {
            val id = profiles.insert(ProfileEntity(name = name, isKid = isKid, avatarId = avatarId, pin = pin, picturePath = picture?.absolutePath))
            settings.setActiveProfileId(id)
            onCreated()
        }
    }

    /** A panel login uses the active profile, or makes one named [defaultName] when there is none. */
    fun preparePanelProfile(defaultName: String) {
        profileJob = viewModelScope.launch {
            // When no profile has the active id, a profile with only the given name is inserted
            // and its id made active.
            if (profiles.getById(settings.activeProfileId.value) == null) {
                settings.setActiveProfileId(profiles.insert(ProfileEntity(name = defaultName)))
            }
        }
    }

    /** The panel's Xtream import: the whole catalogue with its guide. */
    fun startXtream(name: String, baseUrl: String, username: String, password: String, userAgent: String) {
        // A panel login always asks for the guide to be refreshed automatically.
        start(
            SourceEntity(
                name = name, url = baseUrl, type = SourceType.XTREAM, userAgent = userAgent.ifBlank { null },
                username = username, password = password, createdAt = 0,
            ),
            guideAutoRefresh = true,
        )
    }

    fun addXtream(
        name: String, url: String, username: String, password: String, userAgent: String, epgUrl: String,
        referer: String, refresh: PlaylistRefresh, live: SyncScopeChoice, vod: SyncScopeChoice,
        series: SyncScopeChoice, autoEpg: Boolean, autoRefresh: Boolean,
    ) {
        // Each SyncScopeChoice becomes a flag that is true only for ALL. The refresh is forced to
        // OFF unless autoRefresh is set.
        start(
            SourceEntity(
                name = name, url = url, type = SourceType.XTREAM, userAgent = userAgent.ifBlank { null },
                epgUrl = epgUrl.ifBlank { null }, createdAt = 0, username = username, password = password,
                referer = referer.ifBlank { null }, syncLive = live == SyncScopeChoice.ALL, syncVod = vod == SyncScopeChoice.ALL,
                syncSeries = series == SyncScopeChoice.ALL, autoEpg = autoEpg,
                refresh = if (autoRefresh) refresh else PlaylistRefresh.OFF,
            ),
            guideAutoRefresh = autoEpg,
        )
    }

    fun addM3u(name: String, url: String, epgUrl: String, userAgent: String, referer: String, refresh: PlaylistRefresh, autoEpg: Boolean) {
        start(
            SourceEntity(
                name = name, url = url, type = SourceType.M3U, userAgent = userAgent.ifBlank { null },
                epgUrl = epgUrl.ifBlank { null }, createdAt = 0, referer = referer.ifBlank { null },
                autoEpg = autoEpg, refresh = refresh,
            ),
            guideAutoRefresh = autoEpg,
        )
    }

    fun addPortal(
        name: String, url: String, mac: String, username: String, password: String, serial: String,
        deviceId: String, userAgent: String, epgUrl: String, refresh: PlaylistRefresh, autoEpg: Boolean,
        live: SyncScopeChoice, vod: SyncScopeChoice, series: SyncScopeChoice,
    ) {
        // Blank optional portal fields are stored as null; mac is stored as given.
        start(
            SourceEntity(
                name = name, url = url, type = SourceType.PORTAL, userAgent = userAgent.ifBlank { null },
                epgUrl = epgUrl.ifBlank { null }, createdAt = 0, username = username.ifBlank { null },
                password = password.ifBlank { null }, mac = mac, serial = serial.ifBlank { null },
                deviceId = deviceId.ifBlank { null }, syncLive = live == SyncScopeChoice.ALL,
                syncVod = vod == SyncScopeChoice.ALL, syncSeries = series == SyncScopeChoice.ALL,
                autoEpg = autoEpg, refresh = refresh,
            ),
            guideAutoRefresh = autoEpg,
        )
    }

    /**
     * Clearing restoreState first lets the screen follow the new import rather than an earlier
     * restore's result.
     */
    private fun start(source: SourceEntity, guideAutoRefresh: Boolean) {
        restoreState.value = null
        viewModelScope.launch {
            profileJob?.join()
            // A null id from the importer ends the step here, with no guide prompt.
            val id = importer.import(settings.activeProfileId.value, source, guideAutoRefresh) ?: return@launch
            // A guide that was not loaded with the playlist is offered afterwards.
            val stored = sources.getById(id)
            // The prompt appears only when the playlist has a guide address but autoEpg is off.
            // With autoEpg on, guideAutoRefresh passes the same choice to the importer.
            if (stored != null && !stored.autoEpg && !stored.epgUrl.isNullOrBlank()) {
                pendingGuide = stored
                _epgSync.value = EpgSyncUi(visible = true)
            }
        }
    }

    /**
     * Follows the same order as start: clear any restore result, wait for the profile, then use
     * its id.
     */
    fun useExisting(sources: List<SourceEntity>) {
        restoreState.value = null
        viewModelScope.launch {
            profileJob?.join()
            importer.useExisting(settings.activeProfileId.value, sources)
        }
    }

    /** Ends the wizard with the playlist just added, if any. */
    fun finish(onDone: (Long?) -> Unit) {
        // The id is read before reset, which clears the state it comes from. It is null unless the
        // state is Success.
        val sourceId = (state.value as? ImportState.Success)?.sourceId
        stopRemoteListener()
        reset()
        onDone(sourceId)
    }

    /** Leaves the wizard while the import goes on in this view model. */
    fun continueInBackground(onDone: (Long?) -> Unit) {
        // No reset here, so the importer keeps its running import and its state in this view
        // model.
        stopRemoteListener()
        onDone(null)
    }

    fun cancelImport() {
        importer.cancel()
        reset()
    }

    fun reset() {
        importer.reset()
        restoreState.value = null
    }

    /**
     * Returns true to the receiver only when the post parses as a RemotePayload. The newest one
     * replaces any payload the form has not taken yet.
     */
    fun startRemoteListener(port: Int) = listen(port) { type, body ->
        val received = RemotePayload.parse(type, body) ?: return@listen false
        payload.value = received
        true
    }

    fun stopRemoteListener() {
        receiver?.stop()
        receiver = null
        _remoteState.value = ReceiverState()
    }

    fun consumeRemotePayload() {
        payload.value = null
    }

    fun startRemoteRestore(port: Int) = listen(port) { _, body ->
        if (body.isEmpty()) return@listen false
        // Each received backup gets its own cache file, named from the current time in
        // milliseconds; the result of tryEmit becomes the callback's answer.
        val file = File(context.cacheDir, "received-${System.currentTimeMillis()}.owntv").apply { writeBytes(body) }
        backups.tryEmit(file)
    }

    fun stopRemoteRestore() = stopRemoteListener()

    /**
     * Stopping first keeps at most one receiver open. When start throws, the state reports failed
     * and receiver stays null.
     */
    private fun listen(port: Int, onPost: (String, ByteArray) -> Boolean) {
        stopRemoteListener()
        val server = LocalReceiver(RemotePayload.PAGE, onPost)
        _remoteState.value = runCatching { ReceiverState(true, server.start(port)) }
            .onSuccess { receiver = server }
            .getOrElse { ReceiverState(failed = true) }
    }

    /**
     * Restores [sections] (all when null) of a backup file; asks for the password of a sealed one.
     * On success the wizard ends through [onDone] with the first restored playlist.
     */
    fun importBackup(
        file: File,
        password: String?,
        sections: Set<BackupManager.Section>?,
        restoreDeviceSettings: Boolean,
        onDone: (Long?) -> Unit,
    ) {
        // Set before the coroutine starts, so the screen shows progress at once.
        restoreState.value = ImportState.Running
        viewModelScope.launch {
            restoreState.value = try {
                val restored = backup.restore(file, password, sections ?: BackupManager.Section.entries.toSet(), restoreDeviceSettings)
                val first = restored.sourceIds.firstOrNull()
                // onDone runs before the state becomes Success.
                onDone(first)
                ImportState.Success(restoredItems = restored.items, restoredConfiguration = restoreDeviceSettings, sourceId = first)
            } catch (e: BackupManager.PasswordRequired) {
                // The file and e.retry are kept in the state, so the restore can be tried again
                // once a password is entered.
                ImportState.NeedPassword(file, e.retry, sealed = true)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not turned into a Failed state by
                // the general catch below.
                throw e
            } catch (e: Exception) {
                // Any other error is reported as BAD_RESPONSE, whatever its cause.
                ImportState.Failed(SourceImporter.SetupFailure.BAD_RESPONSE)
            }
        }
    }

    /** Loads the new playlist's guide now, keeping the prompt up while it runs. */
    fun syncPendingEpg() {
        // With no pending guide, the prompt is simply closed.
        val source = pendingGuide ?: return dismissPendingEpg()
        _epgSync.value = EpgSyncUi(visible = true, running = true)
        viewModelScope.launch {
            // runCatching makes a failed sync close the prompt just like a successful one; the
            // error is not shown.
            runCatching { epg.syncGuide(guideOf(source).id) }
            dismissPendingEpg()
        }
    }

    fun dismissPendingEpg() {
        pendingGuide = null
        _epgSync.value = EpgSyncUi()
    }

    /** Leaves the guide to a background sync and ends the wizard. */
    fun syncEpgInBackground(onDone: (Long?) -> Unit) {
        // The source is read before dismissPendingEpg clears it.
        val source = pendingGuide
        dismissPendingEpg()
        viewModelScope.launch {
            if (source != null) {
                // ExistingWorkPolicy.KEEP tells WorkManager to leave unfinished work with the same
                // unique name in place rather than replace it. Errors while scheduling are
                // swallowed, and the wizard ends anyway.
                runCatching { epgScheduler.enqueueSync(guideOf(source).id, "setup", ExistingWorkPolicy.KEEP) }
            }
            finish(onDone)
        }
    }

    /**
     * A null epgUrl becomes an empty address. From these callers pendingGuide only holds sources
     * whose guide address is not blank.
     */
    private suspend fun guideOf(source: SourceEntity) = guides.ensure(source.name, source.epgUrl.orEmpty(), source.userAgent)

    /**
     * Stops the phone receiver so it does not stay open after the view model is gone.
     */
    override fun onCleared() {
        stopRemoteListener()
    }
}
