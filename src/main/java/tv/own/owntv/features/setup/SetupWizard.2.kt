/*
 * Drives the setup wizard's screen flow by keeping each piece of wizard state in a Compose state
 * holder and giving it small read and write helpers. The action functions turn UI callbacks into
 * SetupViewModel calls and then move the step forward. The first-run choice cards lead to
 * CREATE_PROFILE, the backup chooser or SYNC_DEVICE. Each source-start action saves the import
 * name and the step it started from, and only then switches to IMPORTING. The restore actions
 * share restoreSections, so a section choice made during importBackupAction is reused if
 * restoreWithPasswordAction runs later.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import java.io.File
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.sync.ImportStage
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.features.settings.EpgSyncUi
import tv.own.owntv.ui.components.OwnTVIcon

/**
 * These helpers only read or write .value, so every setter is a snapshot-state write that
 * recomposes whatever read the holder.
 */
private fun stepOf(stepState: MutableState<Step>): Step = stepState.value

private fun setStep(stepState: MutableState<Step>, step: Step) {
    stepState.value = step
}

private fun importStateOf(importState: State<SourceImporter.ImportState>): SourceImporter.ImportState =
    importState.value

private fun progressOf(progress: State<ImportStage>): ImportStage = progress.value

private fun epgSyncOf(epgSync: State<EpgSyncUi>): EpgSyncUi = epgSync.value

private fun existingOf(existing: MutableState<List<SourceEntity>>): List<SourceEntity> = existing.value

private fun setExisting(existing: MutableState<List<SourceEntity>>, list: List<SourceEntity>) {
    existing.value = list
}

/**
 * importOrigin holds the step an import began from: ADD_SOURCE for a new source, EXISTING for
 * linking sources.
 */
private fun importOriginOf(importOrigin: MutableState<Step>): Step = importOrigin.value

private fun setImportOrigin(importOrigin: MutableState<Step>, step: Step) {
    importOrigin.value = step
}

/**
 * Null only after linkExistingAction; the three start actions always store a non-null name.
 */
private fun importNameOf(importName: MutableState<String?>): String? = importName.value

private fun setImportName(importName: MutableState<String?>, name: String?) {
    importName.value = name
}

private fun backupOriginOf(backupOrigin: MutableState<Step>): Step = backupOrigin.value

private fun setBackupOrigin(backupOrigin: MutableState<Step>, step: Step) {
    backupOrigin.value = step
}

private fun restoreFileOf(restoreFile: MutableState<File?>): File? = restoreFile.value

private fun setRestoreFile(restoreFile: MutableState<File?>, file: File?) {
    restoreFile.value = file
}

/**
 * Null means no section choice has been saved yet, and restoreWithPasswordAction then falls back
 * to getAllRestoreSections().
 */
private fun restoreSectionsOf(
    restoreSections: MutableState<Set<BackupManager.Section>?>,
): Set<BackupManager.Section>? = restoreSections.value

private fun setRestoreSections(
    restoreSections: MutableState<Set<BackupManager.Section>?>,
    set: Set<BackupManager.Section>?,
) {
    restoreSections.value = set
}

@Composable
private fun ColumnScope.wizardCardsContent(
    step: MutableState<Step>,
    first: FocusRequester,
    backupOrigin: MutableState<Step>,
) {
    // Keyed on the holder object, not on its value, so these lambdas stay the same instance while
    // the step changes.
    val createProfileClick = remember(step) { { setStep(step, Step.CREATE_PROFILE) } }
    val restoreBackupClick = remember(step) {
        {
            // backupOrigin is written before the step, so the chooser already sees SETUP_CHOICE as
            // its origin when it first composes.
            setBackupOrigin(backupOrigin, Step.SETUP_CHOICE)
            setStep(step, Step.IMPORT_BACKUP_CHOOSER)
        }
    }
    val syncDeviceClick = remember(step) { { setStep(step, Step.SYNC_DEVICE) } }
    // Cards appear in this fixed order; the focus requester is handed on with them.
    WizardCards(
        listOf(
            WizardCard(
                OwnTVIcon.PERSON,
                stringResource(R.string.setup_new_profile),
                stringResource(R.string.setup_create_profile_add_sources),
                createProfileClick,
            ),
            WizardCard(
                OwnTVIcon.DOWNLOADS,
                stringResource(R.string.setup_restore_a_backup),
                stringResource(R.string.setup_restore_card_line),
                restoreBackupClick,
            ),
            WizardCard(
                OwnTVIcon.PHONE,
                stringResource(R.string.setup_sync_device),
                stringResource(R.string.setup_sync_device_description),
                syncDeviceClick,
            ),
        ),
        first,
    )
}

private fun createProfileAction(
    vm: SetupViewModel,
    defaultProfileName: String,
    step: MutableState<Step>,
    name: String,
    avatar: Int,
    kids: Boolean,
    pin: String?,
    picture: File?,
) {
    // A blank or whitespace-only name such as "  " becomes defaultProfileName. The step moves to
    // ADD_CONTENT only when the view model calls the completion lambda.
    vm.createProfile(name.ifBlank { defaultProfileName }, avatar, kids, pin, picture) {
        setStep(step, Step.ADD_CONTENT)
    }
}

private fun cancelProfileAction(
    firstRun: Boolean,
    onCancel: () -> Unit,
    step: MutableState<Step>,
) {
    // During first run, cancelling goes back to the choice cards; otherwise the caller's onCancel
    // decides.
    if (firstRun) setStep(step, Step.SETUP_CHOICE) else onCancel()
}

private fun startXtreamAction(
    vm: SetupViewModel,
    defaultIptvName: String,
    importName: MutableState<String?>,
    importOrigin: MutableState<Step>,
    step: MutableState<Step>,
    name: String,
    server: String,
    user: String,
    pass: String,
    ua: String,
    ref: String,
    epg: String,
    refresh: PlaylistRefresh,
    live: SyncScopeChoice,
    movies: SyncScopeChoice,
    series: SyncScopeChoice,
    @Suppress("UNUSED_PARAMETER") seasonsOnDemand: Boolean,
    preferHls: Boolean,
) {
    // The name is stored first because the call below reads it back from the holder; ifBlank never
    // returns null, so checkNotNull cannot fail here.
    setImportName(importName, name.ifBlank { defaultIptvName })
    vm.startXtream(
        name = checkNotNull(importNameOf(importName)),
        server = server,
        user = user,
        pass = pass,
        userAgent = ua,
        epgUrl = epg,
        refresh = refresh,
        live = live,
        movies = movies,
        series = series,
        preferHls = preferHls,
        referrer = ref,
    )
    // The origin is set before the step, so the IMPORTING screen never reads an origin left over
    // from an earlier import.
    setImportOrigin(importOrigin, Step.ADD_SOURCE)
    setStep(step, Step.IMPORTING)
}

private fun startM3uAction(
    vm: SetupViewModel,
    defaultPlaylistName: String,
    importName: MutableState<String?>,
    importOrigin: MutableState<Step>,
    step: MutableState<Step>,
    name: String,
    url: String,
    ua: String,
    ref: String,
    epg: String,
    refresh: PlaylistRefresh,
    @Suppress("UNUSED_PARAMETER") seasonsOnDemand: Boolean,
) {
    // Same order as startXtreamAction: store the name, start the import, record ADD_SOURCE, then
    // switch to IMPORTING.
    setImportName(importName, name.ifBlank { defaultPlaylistName })
    vm.startM3u(
        name = checkNotNull(importNameOf(importName)),
        url = url,
        userAgent = ua,
        epgUrl = epg,
        refresh = refresh,
        referrer = ref,
    )
    setImportOrigin(importOrigin, Step.ADD_SOURCE)
    setStep(step, Step.IMPORTING)
}

private fun startStalkerAction(
    vm: SetupViewModel,
    defaultPortalName: String,
    importName: MutableState<String?>,
    importOrigin: MutableState<Step>,
    step: MutableState<Step>,
    name: String,
    portalUrl: String,
    mac: String,
    serialNumber: String,
    deviceId: String,
    deviceId2: String,
    signature: String,
    ua: String,
    ref: String,
    refresh: PlaylistRefresh,
    @Suppress("UNUSED_PARAMETER") seasonsOnDemand: Boolean,
    live: SyncScopeChoice,
    movies: SyncScopeChoice,
    series: SyncScopeChoice,
) {
    // A blank portal name falls back to defaultPortalName before being passed on as the source
    // name.
    setImportName(importName, name.ifBlank { defaultPortalName })
    vm.startStalker(
        name = checkNotNull(importNameOf(importName)),
        portalUrl = portalUrl,
        macAddress = mac,
        serialNumber = serialNumber,
        deviceId = deviceId,
        deviceId2 = deviceId2,
        signature = signature,
        userAgent = ua,
        refresh = refresh,
        live = live,
        movies = movies,
        series = series,
        referrer = ref,
    )
    setImportOrigin(importOrigin, Step.ADD_SOURCE)
    setStep(step, Step.IMPORTING)
}

private fun linkExistingAction(
    vm: SetupViewModel,
    importName: MutableState<String?>,
    importOrigin: MutableState<Step>,
    step: MutableState<Step>,
    ids: Set<Long>,
) {
    // Linking takes no typed name, so importName is cleared to null, and the origin becomes
    // EXISTING rather than ADD_SOURCE.
    setImportName(importName, null)
    vm.linkExisting(ids)
    setImportOrigin(importOrigin, Step.EXISTING)
    setStep(step, Step.IMPORTING)
}

private fun restoreWithPasswordAction(
    vm: SetupViewModel,
    onDone: (Boolean) -> Unit,
    restoreDeviceSettings: MutableState<Boolean>,
    restoreSections: MutableState<Set<BackupManager.Section>?>,
    file: File,
    pass: String?,
) {
    // When no section set was saved, every section is restored. The device-settings flag is read
    // now, at call time, not when the screen was built.
    vm.restoreWithPassword(
        file,
        pass,
        onDone,
        restoreSectionsOf(restoreSections) ?: getAllRestoreSections(),
        restoreDeviceSettings.value,
    )
}

private fun importBackupAction(
    vm: SetupViewModel,
    file: File,
    onDone: (Boolean) -> Unit,
    restoreDeviceSettings: MutableState<Boolean>,
    restoreSections: MutableState<Set<BackupManager.Section>?>,
    chosen: Set<BackupManager.Section>,
) {
    // The chosen sections are saved before the import starts, so a later password retry through
    // restoreWithPasswordAction restores the same sections.
    setRestoreSections(restoreSections, chosen)
    vm.importBackup(file, onDone, chosen, restoreDeviceSettings.value)
}

// Requests focus on the returned requester shortly after first composition; failures are ignored.
@Composable
private fun rememberFirstFocus(): FocusRequester {
    val close = remember { FocusRequester() }
    // Keyed on Unit, this effect runs once when the composable enters composition and does not run
    // again on recomposition; the 60 ms delay comes before the focus request.
    LaunchedEffect(Unit) { delay(60); runCatching { close.requestFocus() } }
    return close
}
