/*
 * Runs the setup flow as one composable state machine: a saved Step value picks the screen, and
 * each screen's callbacks either move to another Step or call the shared SetupViewModel. Profile
 * creation, adding a source (Xtream, M3U, portal, reused sources or a phone push) and backup
 * restore all lead to view-model calls, and their collected state is fed back into the import and
 * restore screens. Remembered fields record where a branch started, so Back and Retry return
 * there. A backup section picker and an EPG sync prompt are drawn over whichever step is showing.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.settings.PlaylistRefresh
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.sync.ImportStage
import tv.own.owntv.core.sync.SyncScopeChoice
import tv.own.owntv.core.sync.importProgressDisplay
import tv.own.owntv.features.profiles.ProfilePictureChooser
import tv.own.owntv.features.settings.EpgSyncDialog
import tv.own.owntv.features.settings.EpgSyncUi
import tv.own.owntv.features.settings.RemoteBackupRestoreScreen
import tv.own.owntv.features.settings.SectionPickerDialog
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.SetupLocalSyncScreen
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.features.shell.PendingShellRequest
import tv.own.owntv.ui.components.BrowseMode
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.StorageBrowser
import tv.own.owntv.ui.components.detailText
import tv.own.owntv.ui.components.primaryText
import tv.own.owntv.ui.components.remainderText
import tv.own.owntv.ui.components.summaryText
import tv.own.owntv.ui.components.warningText
import tv.own.owntv.ui.format.localizedInteger
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.stageBackground
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

// Setup wizard: profile creation, adding content, and restoring a backup, one step at a time.
// When a panel config URL is set, the panel onboarding replaces the wizard.

@Composable
fun Onboarding(
    firstRun: Boolean,
    onDone: (sourceId: Long?) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One view model instance serves every step and the panel branch, so state set in one step,
    // such as a pushed payload or import progress, is visible in the next.
    val vm: SetupViewModel = koinViewModel()
    val panelConfigUrl = koinInject<SettingsRepository>().panelConfigUrl.collectAsStateWithLifecycle().value
    // When this check passes, PanelOnboarding takes the whole screen and the return below stops
    // the wizard from being composed at all.
    if (panelConfigUrl.isNotBlank()) {
        PanelOnboarding(
            endpoint = panelConfigUrl,
            vm = vm,
            onDone = onDone,
            onCancel = onCancel,
            modifier = modifier,
        )
        return
    }
    // These strings are read here because stringResource is composable and cannot be called inside
    // the click lambdas. They are the fallbacks for names left blank, e.g. an empty profile name
    // is saved as the default profile string.
    val defaultProfileName = stringResource(R.string.setup_default_profile)
    val defaultIptvName = stringResource(R.string.setup_default_iptv)
    val defaultPlaylistName = stringResource(R.string.setup_name_default_playlist)
    val defaultPortalName = stringResource(R.string.setup_default_portal)
    // Keyed on firstRun and saveable, so the current step survives recreation and resets if
    // firstRun changes. A first run starts at WELCOME, while adding a profile later jumps straight
    // to CREATE_PROFILE.
    var step by rememberSaveable(firstRun) {
        mutableStateOf(if (firstRun) Step.WELCOME else Step.CREATE_PROFILE)
    }
    // The same state object drives both ImportProgressStep and ImportBackupStep, so vm.reset() is
    // called before leaving either one for another attempt.
    val state by vm.state.collectAsStateWithLifecycle()
    val importProgress by vm.progress.collectAsStateWithLifecycle()
    val epgSync by vm.epgSync.collectAsStateWithLifecycle()
    // Sources that can be reused, filled only when ADD_CONTENT is shown; an empty list hides the
    // existing-sources card.
    var existing by remember { mutableStateOf<List<SourceEntity>>(emptyList()) }
    // The step to go back to from IMPORTING on Retry or Back: ADD_SOURCE for the Xtream, M3U and
    // portal forms, EXISTING for reused sources.
    var addPlaylistOrigin by remember { mutableStateOf(Step.ADD_SOURCE) }
    // Name shown on the import progress screen; stays null when several or no existing sources
    // were picked.
    var addPlaylistName by remember { mutableStateOf<String?>(null) }
    // Either SETUP_CHOICE or ADD_CONTENT. It sets the Back target of the backup screens and
    // whether their step indicator shows PROFILE or PLAYLIST.
    var backupOrigin by remember { mutableStateOf(Step.ADD_CONTENT) }
    // The chosen backup file. A non-null file while backupSections is still null makes the section
    // picker appear below.
    var backupFile by remember { mutableStateOf<File?>(null) }
    // Null means no sections have been chosen for the current file yet; every new file resets it
    // to null so the picker asks again.
    var backupSections by remember { mutableStateOf<Set<BackupManager.Section>?>(null) }
    // Kept as a MutableState object rather than a delegate, because SectionPickerDialog receives
    // it and toggles it directly. Both restore calls read its current value.
    val restoreDeviceSettings = remember { mutableStateOf(false) }

    // Restarts on every step change, so coming back to ADD_CONTENT from EXISTING or ADD_SOURCE
    // loads the list again.
    LaunchedEffect(step) {
        if (step == Step.ADD_CONTENT) {
            // A failed lookup just hides the existing-sources option.
            existing = runCatching { vm.availableExistingSources() }.getOrDefault(emptyList())
        }
    }

    // Children are drawn in order, so the dialogs declared after the when block appear above the
    // current step.
    Box(
        modifier.fillMaxSize().stageBackground(stageAccent.accent),
        contentAlignment = Alignment.TopStart,
    ) {
        when (step) {
            Step.WELCOME -> WelcomeStep(
                onNext = { step = Step.DISPLAY_SIZE },
            )
            Step.DISPLAY_SIZE -> DisplaySizeStep(
                onNext = { step = Step.DISCLAIMER },
                onBack = { step = Step.WELCOME },
            )
            // rememberFirstFocus is called inside each branch, so every step gets its own focus
            // target for its first control.
            Step.DISCLAIMER -> {
                val focus = rememberFirstFocus()
                WizardFrame(
                    step = WizardStep.DISPLAY,
                    title = stringResource(R.string.setup_before_you_start),
                    sub = stringResource(R.string.setup_disclaimer),
                    back = WizardAction(stringResource(R.string.common_back), { step = Step.DISPLAY_SIZE }),
                    next = WizardAction(stringResource(R.string.setup_i_understand), { step = Step.SETUP_CHOICE }, focus),
                )
            }
            Step.SETUP_CHOICE -> {
                val profileFocus = rememberFirstFocus()
                WizardFrame(
                    step = WizardStep.PROFILE,
                    title = stringResource(R.string.setup_set_up_owntv),
                    sub = stringResource(R.string.setup_setup_choice_description),
                    back = WizardAction(stringResource(R.string.common_back), { step = Step.DISCLAIMER }),
                    next = null,
                ) {
                    WizardCards(
                        cards = listOf(
                            WizardCard(
                                icon = OwnTVIcon.PROFILES,
                                title = stringResource(R.string.setup_create_a_profile),
                                line = stringResource(R.string.setup_create_profile_card),
                                onClick = { step = Step.CREATE_PROFILE },
                            ),
                            WizardCard(
                                icon = OwnTVIcon.PHONE,
                                title = stringResource(R.string.setup_sync_from_your_device),
                                line = stringResource(R.string.setup_sync_card),
                                onClick = { step = Step.SYNC_DEVICE },
                            ),
                            WizardCard(
                                icon = OwnTVIcon.CLOUD,
                                title = stringResource(R.string.setup_restore_from_cloud_or_local_backup),
                                line = stringResource(R.string.setup_backup_card),
                                onClick = {
                                    backupOrigin = Step.SETUP_CHOICE
                                    step = Step.IMPORT_BACKUP_CHOOSER
                                },
                            ),
                        ),
                        firstFocus = profileFocus,
                    )
                }
            }
            // Syncing from a device ends the wizard with a null source id, because no source was
            // added here.
            Step.SYNC_DEVICE -> SetupLocalSyncScreen(
                { onDone(null) },
                { step = Step.SETUP_CHOICE },
            )
            // A later run starts at this step, so Back there leaves the wizard through onCancel
            // instead of going to a step the user never saw.
            Step.CREATE_PROFILE -> ProfileStep(
                onCreate = { name, color, kids, pin, avatar ->
                    vm.createProfile(name.ifBlank { defaultProfileName }, color, kids, pin, avatar)
                    step = Step.ADD_CONTENT
                },
                onBack = { if (firstRun) step = Step.SETUP_CHOICE else onCancel() },
            )
            // onFinish lets the user leave without adding content; vm.finish receives onDone and
            // completes the wizard.
            Step.ADD_CONTENT -> AddContentStep(
                hasExisting = existing.isNotEmpty(),
                onPhone = { step = Step.ADD_SOURCE_REMOTE },
                onType = { step = Step.ADD_SOURCE },
                onExisting = { step = Step.EXISTING },
                onImport = {
                    backupOrigin = Step.ADD_CONTENT
                    step = Step.IMPORT_BACKUP_CHOOSER
                },
                onSkip = { vm.finish(onDone) },
            )
            // remoteState is collected only while this branch is composed. A received payload goes
            // to ADD_SOURCE, where AddSourceScreen reads vm.remotePayload and clears it through
            // onConsume.
            Step.ADD_SOURCE_REMOTE -> {
                val remoteState = vm.remoteState.collectAsStateWithLifecycle().value
                // Back stops the listener before leaving, so the port is not left open once the
                // user returns to ADD_CONTENT.
                RemoteSetupScreen(
                    state = remoteState,
                    payloads = vm.remotePayloads,
                    onStartListener = { port -> vm.startRemoteListener(port) },
                    onStopListener = { vm.stopRemoteListener() },
                    onPayload = { step = Step.ADD_SOURCE },
                    onBack = {
                        vm.stopRemoteListener()
                        step = Step.ADD_CONTENT
                    },
                )
            }
            // Each form handler stores the resolved name and its origin before starting the
            // import, so IMPORTING can show the name and Retry or Back can return to this form.
            Step.ADD_SOURCE -> AddSourceScreen(
                remotePayload = vm.remotePayload,
                onXtream = { name, url, username, password, userAgent, epgUrl, referer, refresh, live, vod, series, autoEpg, autoRefresh ->
                    val sourceName = name.ifBlank { defaultIptvName }
                    addPlaylistName = sourceName
                    addPlaylistOrigin = Step.ADD_SOURCE
                    vm.addXtream(sourceName, url, username, password, userAgent, epgUrl, referer, refresh, live, vod, series, autoEpg, autoRefresh)
                    step = Step.IMPORTING
                },
                onM3u = { name, url, epgUrl, userAgent, referer, refresh, autoEpg ->
                    val sourceName = name.ifBlank { defaultPlaylistName }
                    addPlaylistName = sourceName
                    addPlaylistOrigin = Step.ADD_SOURCE
                    vm.addM3u(sourceName, url, epgUrl, userAgent, referer, refresh, autoEpg)
                    step = Step.IMPORTING
                },
                onPortal = { name, url, mac, username, password, serial, deviceId, userAgent, epgUrl, refresh, autoEpg, live, vod, series ->
                    val sourceName = name.ifBlank { defaultPortalName }
                    addPlaylistName = sourceName
                    addPlaylistOrigin = Step.ADD_SOURCE
                    vm.addPortal(sourceName, url, mac, username, password, serial, deviceId, userAgent, epgUrl, refresh, autoEpg, live, vod, series)
                    step = Step.IMPORTING
                },
                onConsume = { vm.consumeRemotePayload() },
                onBack = { step = Step.ADD_CONTENT },
                editing = false,
            )
            // Retry resets the view model and Back cancels the import; both then go to
            // addPlaylistOrigin. Go, Add EPG and Background all pass onDone on. Add EPG also sets
            // a shell flag before finishing.
            Step.IMPORTING -> ImportProgressStep(
                state = state,
                progress = importProgress,
                name = addPlaylistName,
                onContinue = { vm.finish(onDone) },
                onAddGuide = {
                    PendingShellRequest.addEpg = true
                    vm.finish(onDone)
                },
                onRetry = {
                    vm.reset()
                    step = addPlaylistOrigin
                },
                onCancel = {
                    vm.cancelImport()
                    step = addPlaylistOrigin
                },
                onBackground = {
                    vm.continueInBackground(onDone)
                },
            )
            // The name is kept only when exactly one source is picked: one gives its name, two
            // give null.
            Step.EXISTING -> ExistingSourcesStep(
                sources = existing,
                onAdd = { added ->
                    addPlaylistName = added.map { it.name }.singleOrNull()
                    addPlaylistOrigin = Step.EXISTING
                    step = Step.IMPORTING
                    vm.useExisting(added)
                },
                onBack = { step = Step.ADD_CONTENT },
            )
            // Choose where the backup comes from: a phone upload or a local file.
            Step.IMPORT_BACKUP_CHOOSER -> {
                // Back returns to backupOrigin, so a restore started from the setup choice goes
                // back there and not to ADD_CONTENT.
                val firstFocus = rememberFirstFocus()
                WizardFrame(
                    step = if (backupOrigin == Step.SETUP_CHOICE) WizardStep.PROFILE else WizardStep.PLAYLIST,
                    title = stringResource(R.string.setup_restore_a_backup),
                    sub = stringResource(R.string.setup_restore_choice_description),
                    back = WizardAction(stringResource(R.string.common_back), { step = backupOrigin }),
                    next = null,
                ) {
                    WizardCards(
                        cards = listOf(
                            WizardCard(
                                icon = OwnTVIcon.PHONE,
                                title = stringResource(R.string.setup_from_phone),
                                line = stringResource(R.string.setup_upload_from_wifi_device),
                                onClick = { step = Step.IMPORT_BACKUP_REMOTE },
                            ),
                            WizardCard(
                                icon = OwnTVIcon.FOLDER,
                                title = stringResource(R.string.setup_local_file),
                                line = stringResource(R.string.setup_pick_backup_local),
                                onClick = { step = Step.IMPORT_BACKUP },
                            ),
                        ),
                        firstFocus = firstFocus,
                    )
                }
            }
            // A file received from the phone clears any earlier sections and moves to
            // IMPORT_BACKUP, and the section picker then opens for it. Back stops the restore
            // listener first.
            Step.IMPORT_BACKUP_REMOTE -> {
                val remoteState = vm.remoteState.collectAsStateWithLifecycle().value
                RemoteBackupRestoreScreen(
                    state = remoteState,
                    backups = vm.remoteBackups,
                    onStartRestore = { port -> vm.startRemoteRestore(port) },
                    onStopRestore = { vm.stopRemoteRestore() },
                    onFile = {
                        backupSections = null
                        backupFile = it
                        step = Step.IMPORT_BACKUP
                    },
                    onBack = {
                        vm.stopRemoteRestore()
                        step = Step.IMPORT_BACKUP_CHOOSER
                    },
                )
            }
            // Picking a file here also clears the sections, so the picker opens for each new file.
            // onRestore passes the step's file and password with the sections picked earlier.
            // onClear resets everything and returns to backupOrigin.
            Step.IMPORT_BACKUP -> ImportBackupStep(
                state = state,
                wizardStep = if (backupOrigin == Step.SETUP_CHOICE) WizardStep.PROFILE else WizardStep.PLAYLIST,
                onPick = {
                    backupSections = null
                    backupFile = it
                },
                fileChosen = backupFile != null,
                onPassword = { file, password ->
                    vm.importBackup(file, password, backupSections, restoreDeviceSettings.value, onDone)
                },
                onBack = {
                    vm.reset()
                    backupFile = null
                    backupSections = null
                    step = backupOrigin
                },
            )
        }

        // Once a backup file is chosen and no sections are picked yet, ask what to restore.
        backupFile?.takeIf { backupSections == null }?.let { file ->
            SectionPickerDialog(
                title = stringResource(R.string.settings_backup_what_restore),
                entries = BackupManager.Section.entries,
                all = allRestoreSections,
                actionLabel = stringResource(R.string.settings_backup_restore_action),
                onConfirm = { sections ->
                    backupSections = sections
                    vm.importBackup(file, null, sections, restoreDeviceSettings.value, onDone)
                },
                onDismiss = {
                    vm.reset()
                    backupFile = null
                    step = backupOrigin
                },
                deviceSettings = restoreDeviceSettings,
                isFirstRun = firstRun,
            )
        }

        // Prompt for EPG sync when the view model reports a pending EPG.
        EpgSyncDialog(
            state = epgSync,
            onSync = vm::syncPendingEpg,
            onDismiss = vm::dismissPendingEpg,
            onBackground = { vm.syncEpgInBackground(onDone) },
        )
    }
}

/*
 * Drives the setup wizard's screen flow by keeping each piece of wizard state in a Compose state
 * holder and giving it small read and write helpers. The action functions turn UI callbacks into
 * SetupViewModel calls and then move the step forward. The first-run choice cards lead to
 * CREATE_PROFILE, the backup chooser or SYNC_DEVICE. Each source-start action saves the import
 * name and the step it started from, and only then switches to IMPORTING. The restore actions
 * share restoreSections, so a section choice made during importBackupAction is reused if
 * restoreWithPasswordAction runs later.
 */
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
    @Suppress("UNUSED_PARAMETER") preferHls: Boolean,
) {
    // The name is stored first because the call below reads it back from the holder; ifBlank never
    // returns null, so checkNotNull cannot fail here.
    setImportName(importName, name.ifBlank { defaultIptvName })
    vm.addXtream(
        name = checkNotNull(importNameOf(importName)),
        url = server,
        username = user,
        password = pass,
        userAgent = ua,
        epgUrl = epg,
        referer = ref,
        refresh = refresh,
        live = live,
        vod = movies,
        series = series,
        autoEpg = true,
        autoRefresh = refresh != PlaylistRefresh.OFF,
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
    vm.addM3u(
        name = checkNotNull(importNameOf(importName)),
        url = url,
        userAgent = ua,
        epgUrl = epg,
        refresh = refresh,
        referer = ref,
        autoEpg = true,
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
    @Suppress("UNUSED_PARAMETER") deviceId2: String,
    @Suppress("UNUSED_PARAMETER") signature: String,
    ua: String,
    @Suppress("UNUSED_PARAMETER") ref: String,
    refresh: PlaylistRefresh,
    @Suppress("UNUSED_PARAMETER") seasonsOnDemand: Boolean,
    live: SyncScopeChoice,
    movies: SyncScopeChoice,
    series: SyncScopeChoice,
) {
    // A blank portal name falls back to defaultPortalName before being passed on as the source
    // name.
    setImportName(importName, name.ifBlank { defaultPortalName })
    vm.addPortal(
        name = checkNotNull(importNameOf(importName)),
        url = portalUrl,
        mac = mac,
        username = "",
        password = "",
        serial = serialNumber,
        deviceId = deviceId,
        userAgent = ua,
        epgUrl = "",
        refresh = refresh,
        autoEpg = true,
        live = live,
        vod = movies,
        series = series,
    )
    setImportOrigin(importOrigin, Step.ADD_SOURCE)
    setStep(step, Step.IMPORTING)
}

private fun linkExistingAction(
    vm: SetupViewModel,
    importName: MutableState<String?>,
    importOrigin: MutableState<Step>,
    step: MutableState<Step>,
    sources: List<SourceEntity>,
) {
    // Linking takes no typed name, so importName is cleared to null, and the origin becomes
    // EXISTING rather than ADD_SOURCE.
    setImportName(importName, null)
    vm.useExisting(sources)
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
    vm.importBackup(
        file,
        pass,
        restoreSectionsOf(restoreSections) ?: allRestoreSections,
        restoreDeviceSettings.value,
    ) { onDone(true) }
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
    vm.importBackup(file, null, chosen, restoreDeviceSettings.value) { onDone(true) }
}

// Requests focus on the returned requester shortly after first composition; failures are ignored.
@Composable
private fun rememberFirstFocus(): FocusRequester {
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this effect runs once when the composable enters composition and does not run
    // again on recomposition; the 60 ms delay comes before the focus request.
    LaunchedEffect(Unit) { delay(60); runCatching { focus.requestFocus() } }
    return focus
}

/*
 * Defines two setup wizard steps as composables: a welcome screen with one forward action, and a
 * display step that edits zoom, font size, motion style and app icon through a
 * DisplaySizeViewModel. The display step reads the view model's flows as lifecycle-aware state. It
 * also keeps local state for a pending low zoom value, whether low zoom was accepted, and whether
 * the icon picker is open. Every zoom change goes through stepZoom, which either applies the value
 * or holds it for a confirmation dialog; the dialog and the icon popup both hand focus back
 * explicitly.
 */
@Composable
private fun WelcomeStep(onNext: () -> Unit) {
    // The welcome step has no back action and an empty content block, so only the title, subtitle
    // and the get-started action appear.
    WizardFrame(
        WizardStep.LANGUAGE,
        stringResource(R.string.setup_welcome_title),
        stringResource(R.string.setup_welcome_sub),
        null,
        WizardAction(stringResource(R.string.setup_get_started), onNext),
    ) {
    }
}

@Composable
private fun DisplaySizeStep(onNext: () -> Unit, onBack: () -> Unit) {
    val vm: DisplaySizeViewModel = koinViewModel()
    val zoom = vm.uiZoomPercent.collectAsStateWithLifecycle()
    val fontSize = vm.fontSizePercent.collectAsStateWithLifecycle()
    val appIcon = vm.appIcon.collectAsStateWithLifecycle()
    val zoomFocus = rememberFirstFocus()
    // Zoom levels below 85% need a one-time confirmation before they are applied.
    val lowZoomAccepted = remember { mutableStateOf(zoomPercent(zoom) < 85) }
    val pendingLowZoom = remember { mutableStateOf<Int?>(null) }
    val pickIcon = remember { mutableStateOf(false) }
    // If nextUiZoom turns 90 into 80 before any acceptance, 80 is parked in pendingLowZoom and the
    // zoom stays at 90 until the dialog is accepted.
    val stepZoom: (Int) -> Unit = { dir ->
        val target = vm.nextUiZoom(zoomPercent(zoom), dir)
        if (target < 85 && !lowZoomAccepted.value) {
            setPendingLowZoom(pendingLowZoom, target)
        } else {
            vm.setUiZoom(target)
        }
    }
    WizardFrame(
        WizardStep.DISPLAY,
        stringResource(R.string.setup_display_size_title),
        stringResource(R.string.setup_display_sub),
        WizardAction(stringResource(R.string.common_back), onBack),
        WizardAction(stringResource(R.string.setup_continue), onNext),
        extraLeft = listOf(WizardAction(stringResource(R.string.settings_reset), { vm.reset() })),
    ) {
        // All the state holders are passed down so the content can read them and write pickIcon
        // without owning any state.
        DisplaySizeContent(zoomFocus, stepZoom, vm, fontSize, zoom, appIcon, pickIcon)
    }
    // The popup and its focus effect live inside this branch. LaunchedEffect(Unit) therefore runs
    // again each time the picker opens.
    if (isPickingIcon(pickIcon)) {
        val tileFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) {
            // The short wait comes before the focus request. runCatching absorbs the exception
            // requestFocus throws if the requester is not yet attached.
            delay(60)
            runCatching { tileFocus.requestFocus() }
        }
        StagePopup(
            onDismiss = { setPickingIcon(pickIcon, false) },
            title = stringResource(R.string.settings_app_icon),
            subtitle = null,
            width = 880.mpx,
        ) {
            DisplayIconContent(vm, tileFocus, appIcon, pickIcon)
        }
    }
    // The dialog is composed only while a target is pending. Clearing the pending value in either
    // callback removes it.
    pendingLowZoomValue(pendingLowZoom)?.let { target ->
        StageConfirm(
            stringResource(R.string.settings_low_zoom_warning_title),
            stringResource(R.string.settings_low_zoom_warning, 85, 85),
            stringResource(R.string.settings_low_zoom_accept),
            {
                // The flag is set before the zoom is applied, so later steps below 85 skip the
                // dialog for the rest of this composition.
                lowZoomAccepted.value = true
                vm.setUiZoom(target)
                setPendingLowZoom(pendingLowZoom, null)
                runCatching { zoomFocus.requestFocus() }
            },
            {
                // Cancelling leaves the zoom unchanged and only returns focus to the zoom rows.
                setPendingLowZoom(pendingLowZoom, null)
                runCatching { zoomFocus.requestFocus() }
            },
            destructive = true,
            icon = null,
        )
    }
}

/**
 * These helpers only read or write the given state holders. Callers must pass the same remembered
 * instances so the changes cause recomposition.
 */
private fun zoomPercent(zoom: State<Int>) = zoom.value
private fun pendingLowZoomValue(state: MutableState<Int?>) = state.value
private fun setPendingLowZoom(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun isPickingIcon(state: MutableState<Boolean>) = state.value
private fun setPickingIcon(state: MutableState<Boolean>, value: Boolean) { state.value = value }
@Composable
private fun ColumnScope.DisplaySizeContent(zoomFocus: FocusRequester, stepZoom: (Int) -> Unit, vm: DisplaySizeViewModel, fontSize: State<Int>, zoom: State<Int>, appIcon: State<AppIcon>, pickIcon: MutableState<Boolean>) {
    // zoomFocus is attached to the column that wraps the zoom, font and motion rows; the dialog
    // callbacks send focus back here.
    Column(Modifier.focusRequester(zoomFocus)) {
        ZoomRow(
            label = stringResource(R.string.settings_ui_zoom),
            value = zoomPercent(zoom),
            onStep = stepZoom,
            suffix = "%",
            help = stringResource(R.string.settings_ui_zoom_help),
        )
        Spacer(Modifier.height(18.mpx))
        // Failures from cycleFontSize are swallowed, so the shown value just stays as it was.
        ZoomRow(
            label = stringResource(R.string.settings_font_size),
            value = fontSize.value,
            onStep = { dir -> runCatching { vm.cycleFontSize(dir) } },
            suffix = "%",
            help = stringResource(R.string.settings_font_size_help),
        )
        Spacer(Modifier.height(18.mpx))
        MotionStyleRow(onStep = { dir -> vm.cycleMotionStyle(dir) })
    }
    Spacer(Modifier.height(18.mpx))
    // Activating this row only opens the picker popup. The icon itself changes through the grid.
    SettingsRow(
        label = stringResource(R.string.settings_app_icon),
        value = appIcon.value.displayName,
        onActivate = { setPickingIcon(pickIcon, true) },
        valueWidth = 420f.mpx,
    )
}
@Composable
private fun ColumnScope.DisplayIconContent(vm: DisplaySizeViewModel, tileFocus: FocusRequester, appIcon: State<AppIcon>, pickIcon: MutableState<Boolean>) {
    // Picking a tile both applies the icon and closes the popup, so each selection is a single
    // step.
    IconGrid(
        modifier = Modifier.focusRequester(tileFocus),
        options = vm.availableIcons,
        selected = appIcon.value,
        onSelect = { option ->
            vm.pickIcon(option)
            setPickingIcon(pickIcon, false)
        },
    )
}

/*
 * Draws the profile rows of a setup step: a name field, an avatar cycler, an own-picture row, a
 * kids switch and a PIN field. All values live in MutableState holders owned by the caller, so
 * every edit goes back to the caller and recomposes these rows. The picture row only raises the
 * choosingPicture flag and does no picking here.
 */
/** Perfil: nombre + avatar + foto propia + kids + PIN. */
@Composable
private fun ColumnScope.profileStepContent(
    nameLabel: String,
    fieldHelp: String,
    nameFocus: FocusRequester,
    pinLabel: String,
    nameState: MutableState<String>, avatarIdState: MutableIntState, pictureState: MutableState<File?>, choosingPictureState: MutableState<Boolean>, isKidsState: MutableState<Boolean>, pinState: MutableState<String>
) {
    // Property delegation makes each read and write go to the caller's state holder, so the values
    // are not local copies.
    var name by nameState
    var avatarId by avatarIdState
    var customPicture by pictureState
    var choosingPicture by choosingPictureState
    var isKids by isKidsState
    var pin by pinState
    StageFieldRow(
        icon = OwnTVIcon.PENCIL,
        label = nameLabel,
        value = name,
        onValueChange = { name = it },
        help = SettingHelp(nameLabel, fieldHelp),
        modifier = Modifier.focusRequester(nameFocus),
        placeholder = stringResource(R.string.profiles_name_hint)
    )
    // Eleven avatar choices, from -1 to 9.
    val avatarIds = (-1..9).toList()
    // An avatarId outside the list gives -1 from indexOf, which is raised to 0, so cycling then
    // starts from the first entry (-1).
    val avatarIndex = avatarIds.indexOf(avatarId).coerceAtLeast(0)
    // Clicking steps forward with wrap-around: index 10 gives (10+1)%11=0, so id 9 goes to -1. In
    // onStep, size is added before the modulo so that backward steps stay positive: index 0 with
    // dir -1 gives (0-1+11)%11=10, so id -1 goes to 9. Both lambdas are keyed on avatarIndex, so
    // they are rebuilt after each change.
    StageSettingRow(
        icon = OwnTVIcon.PERSON,
        title = stringResource(R.string.setup_avatar),
        subtitle = stringResource(R.string.setup_avatar_line),
        value = SettingValue.Custom { AvatarStrip(avatarIds, avatarId) },
        onClick = remember(avatarIds, avatarIndex) { { avatarId = avatarIds[(avatarIndex + 1) % avatarIds.size] } },
        onStep = remember(avatarIds, avatarIndex) {
            { dir -> avatarId = avatarIds[(avatarIndex + dir + avatarIds.size) % avatarIds.size] }
        }
    )
    // With no custom picture the value is null, so the row shows no preview.
    StageSettingRow(
        icon = OwnTVIcon.IMAGE,
        title = stringResource(R.string.profiles_avatar_own_picture),
        subtitle = null,
        value = customPicture?.let { picture ->
            SettingValue.Custom {
                OwnTVAvatar(
                    id = avatarId,
                    modifier = Modifier.size(34.mpx),
                    pictureUrl = picture.absolutePath
                )
            }
        },
        onClick = { choosingPicture = true }
    )
    StageSettingRow(
        icon = OwnTVIcon.FAVORITE,
        title = stringResource(R.string.profiles_kids),
        subtitle = stringResource(R.string.profiles_kids_description),
        value = SettingValue.Switch(isKids),
        onClick = { isKids = !isKids }
    )
    // Any edit longer than six characters or with a non-digit is dropped whole, and the old PIN
    // stays; for example, typing "12a" leaves "12". An empty PIN is accepted.
    StageFieldRow(
        icon = OwnTVIcon.PENCIL,
        label = pinLabel,
        value = pin,
        onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) pin = it },
        help = SettingHelp(pinLabel, fieldHelp),
        placeholder = stringResource(R.string.profiles_pin_digits),
        isPassword = true,
        keyboardType = KeyboardType.NumberPassword
    )
}

/*
 * Two private setup-wizard composables. AvatarStrip shows a wrapping window of avatar ids
 * beginning at the chosen one, rings the chosen avatar and adds a "+n" count for the rest.
 * AddContentStep builds the playlist step inside WizardFrame, with a skip action and a card list
 * that grows when other playlists exist.
 */
/** Up to six avatars starting at the chosen one, with a count of the ones left out. */
@Composable
private fun AvatarStrip(ids: List<Int>, chosen: Int) {
    val stage = stageAccent
    // indexOf gives -1 when chosen is not in the list, so the window then starts at the first id.
    val start = ids.indexOf(chosen).coerceAtLeast(0)
    // Takes at most six ids and wraps with modulo. With 8 ids and chosen at index 5, the strip
    // shows indices 5, 6, 7, 0, 1, 2. An empty list gives an empty range, so the modulo never
    // runs.
    val shown = (0 until 6.coerceAtMost(ids.size)).map { ids[(start + it) % ids.size] }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each avatar sits in a 34-unit box with a 30-unit image. Only the chosen id gets the
        // 2-unit accent circle border.
        shown.forEach { id ->
            Box(
                Modifier
                    .size(34.mpx)
                    .then(
                        if (id == chosen) Modifier.border(2.mpx, stage.accent, CircleShape)
                        else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                OwnTVAvatar(id, Modifier.size(30.mpx))
            }
        }
        // The count appears only when ids were left out. With 8 ids, six are shown and the text
        // reads "+2".
        if (ids.size > shown.size) {
            Text(
                "+${localizedInteger(ids.size - shown.size, false)}",
                style = stageText(17, 700),
                color = StageColors.muted,
            )
        }
    }
}

/** Wizard step for adding a playlist: from the phone, typed in, another profile's playlists, or a backup import. */
@Composable
private fun AddContentStep(
    hasExisting: Boolean,
    onPhone: () -> Unit,
    onType: () -> Unit,
    onExisting: () -> Unit,
    onImport: () -> Unit,
    onSkip: () -> Unit,
) {
    // The value from rememberFirstFocus is handed to WizardCards together with the card list.
    val focus = rememberFirstFocus()
    WizardFrame(
        step = WizardStep.PLAYLIST,
        title = stringResource(R.string.setup_add_playlist),
        sub = stringResource(R.string.setup_add_playlist_description),
        back = WizardAction(stringResource(R.string.setup_skip_for_now), onSkip),
        next = null,
        onBack = null,
    ) {
        // The cards keep their insertion order: phone, typed entry, the optional existing card,
        // then import.
        WizardCards(buildList {
            add(WizardCard(OwnTVIcon.PHONE,
                stringResource(R.string.setup_from_phone),
                stringResource(R.string.setup_phone_card_line),
                onPhone))
            add(WizardCard(OwnTVIcon.PENCIL,
                stringResource(R.string.settings_add_type_here),
                stringResource(R.string.settings_line_add_type_here),
                onType))
            // This card is added only when hasExisting is true, so the step shows three or four
            // cards.
            if (hasExisting) add(WizardCard(OwnTVIcon.PLAYLIST,
                stringResource(R.string.setup_existing),
                stringResource(R.string.setup_use_other_profile_playlists),
                onExisting))
            add(WizardCard(OwnTVIcon.DOWNLOADS,
                stringResource(R.string.setup_import),
                stringResource(R.string.setup_restore_backup_file),
                onImport))
        }, focus)
    }
}

/*
 * Two setup-wizard steps are built on WizardFrame. The first lets the user tick already-known
 * playlist sources and passes the chosen ids to a callback. The second draws the backup-restore
 * flow from the importer's ImportState: a file browser until a file is chosen, then a progress
 * frame, a password prompt or a failure message. Callbacks come from the caller, and each step
 * keeps only local UI state (the selected ids and the password text) in remember.
 */
// ── step content ───────────────────────────────────────────────────────────

@Composable
private fun ExistingSourcesStep(
    sources: List<SourceEntity>,
    onAdd: (List<SourceEntity>) -> Unit,
    onBack: () -> Unit,
) {
    // Selection is a set of source ids, so toggling a row is an add or a remove and the same id
    // can never appear twice.
    val selected = remember { mutableStateOf(emptySet<Long>()) }
    // The requester is attached only to the row at index 0 below, so focus is tied to the first
    // playlist.
    val first = rememberFirstFocus()
    // The secondary label is pluralized on the selection size, so three ticked rows pass 3 as both
    // count and argument; the action is disabled and also guarded when empty, so onAdd never
    // receives an empty set.
    WizardFrame(
        WizardStep.PLAYLIST,
        stringResource(R.string.setup_use_existing_playlists),
        stringResource(R.string.setup_pick_playlists),
        back = WizardAction(stringResource(R.string.common_back), onBack),
        next = WizardAction(
            pluralStringResource(
                R.plurals.setup_add_selected_playlists,
                selected.value.size,
                selected.value.size,
            ),
            remember(onAdd) { { if (selected.value.isNotEmpty()) onAdd(sources.filter { it.id in selected.value }) } },
            enabled = selected.value.isNotEmpty(),
        ),
    ) {
        sources.forEachIndexed { index, source ->
            val isOn = source.id in selected.value
            // onClick is remembered with isOn and source as keys, so a new lambda is built after
            // each toggle; when isOn is true it removes the id, otherwise it adds it.
            StageSettingRow(
                icon = OwnTVIcon.PLAYLIST,
                title = source.name,
                subtitle = source.url,
                value = SettingValue.Switch(isOn),
                onClick = remember(isOn, source) { { selected.value = if (isOn) selected.value - source.id else selected.value + source.id } },
                modifier = if (index == 0) Modifier.focusRequester(first) else Modifier,
            )
        }
    }
}

/**
 * The caller supplies wizardStep and fileChosen, and every branch reports back only through
 * onPick, onPassword or onBack.
 */
@Composable
private fun ImportBackupStep(
    state: SourceImporter.ImportState,
    wizardStep: WizardStep,
    onPick: (File) -> Unit,
    fileChosen: Boolean,
    onPassword: (File, String?) -> Unit,
    onBack: () -> Unit,
) {
    when (state) {
        // While importing, only a title is shown, with no description and no actions.
        SourceImporter.ImportState.Running -> WizardFrame(wizardStep, stringResource(R.string.setup_restoring), null, null, null)
        is SourceImporter.ImportState.NeedPassword -> {
            // The password text is remembered without keys, so it lasts across recompositions
            // while the state stays NeedPassword.
            val pwd = remember { mutableStateOf("") }
            val first = rememberFirstFocus()
            val label = stringResource(R.string.setup_backup_password)
            val placeholder = stringResource(
                if (state.retry) R.string.setup_wrong_backup_password else R.string.setup_enter_backup_password,
            )
            // The description depends on two flags; for example, retry true with sealed false
            // gives setup_password_mismatch.
            val description = when {
                state.retry && state.sealed -> stringResource(R.string.setup_password_mismatch_sealed)
                state.retry -> stringResource(R.string.setup_password_mismatch)
                state.sealed -> stringResource(R.string.setup_backup_encrypted_prompt)
                else -> stringResource(R.string.setup_backup_passwords_encrypted_prompt)
            }
            // Restore fires only for a non-blank password, and its lambda is keyed on state so it
            // always uses the current state.file.
            WizardFrame(
                wizardStep,
                placeholder,
                description,
                back = WizardAction(stringResource(R.string.common_back), onBack),
                next = WizardAction(
                    stringResource(R.string.setup_restore),
                    remember(onPassword, state) { { if (pwd.value.isNotBlank()) onPassword(state.file, pwd.value) } },
                    enabled = pwd.value.isNotBlank(),
                ),
                extraLeft = if (state.sealed) {
                    // A sealed backup offers no skip action, so the user must enter the password
                    // or go back.
                    emptyList()
                } else {
                    // Only a backup that is not sealed offers going on without the password.
                    listOf(
                        WizardAction(
                            stringResource(R.string.setup_skip_no_passwords),
                            remember(onPassword, state) { { onPassword(state.file, null) } },
                        ),
                    )
                },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the field fill the row, and the field takes the first-focus
                    // requester.
                    OutlinedTextField(
                        value = pwd.value,
                        onValueChange = { pwd.value = it },
                        label = { Text(label) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.weight(1f).focusRequester(first),
                    )
                }
            }
        }
        is SourceImporter.ImportState.Failed ->
            WizardFrame(
                wizardStep,
                stringResource(R.string.setup_restore_failed),
                state.failure.displayText(),
                null,
                next = WizardAction(stringResource(R.string.common_back), onBack, rememberFirstFocus()),
                onBack = onBack,
            )
        else ->
            if (!fileChosen) {
                // For any other state, the browser appears only until a file is chosen; after that
                // this branch draws nothing until the state changes, and only files with
                // extensions in RESTORE_EXTENSIONS are offered.
                StorageBrowser(
                    stringResource(R.string.setup_pick_backup_file),
                    BrowseMode.FILE,
                    onAccept = onPick,
                    onBack = onBack,
                    extensions = BackupManager.RESTORE_EXTENSIONS,
                )
            }
    }
}

/*
 * Renders the setup wizard's import screens with Compose. One step either asks for a backup
 * password or reports what a finished backup import restored, and another switches on
 * SourceImporter.ImportState to show running, success and failure frames. Every screen is a
 * WizardFrame with up to three WizardActions, and the focus requester from rememberFirstFocus is
 * attached to the primary action or the password field. Import results come from the fields of
 * Success, either joined into a newline-separated subtitle or shown as one row per fact. Callers
 * move the wizard along by passing a new state, and the only local state is the typed password.
 */
@Composable
private fun ImportBackupStep(
    state: SourceImporter.ImportState,
    onPassword: (File, String?) -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onSkip: () -> Unit,
    initialPassword: String = "",
) {
    // Keyed on initialPassword, so the typed text survives recreation through rememberSaveable but
    // starts over from the new value whenever the caller's initialPassword changes.
    var password by rememberSaveable(initialPassword) { mutableStateOf(initialPassword) }
    // In the password branch this one requester goes both to the unlock action and to the field's
    // modifier; the other branch makes its own.
    val first = rememberFirstFocus()
    // The password frame is shown only for NeedPassword, and the file it unlocks is read from that
    // state.
    if (state is SourceImporter.ImportState.NeedPassword) {
        val label = stringResource(R.string.setup_backup_password)
        // The unlock action sends password.takeIf(String::isNotEmpty), so an empty field reaches
        // onPassword as null, and its fourth argument is password.isNotEmpty().
        WizardFrame(
            step = WizardStep.PLAYLIST,
            title = stringResource(R.string.setup_password_required),
            sub = stringResource(R.string.setup_password_required_subtitle, state.file.name),
            next = WizardAction(
                stringResource(R.string.setup_unlock_and_import),
                { onPassword(state.file, password.takeIf(String::isNotEmpty)) },
                first,
                password.isNotEmpty(),
            ),
            back = WizardAction(stringResource(R.string.common_back), onBack),
            extraLeft = listOf(WizardAction(stringResource(R.string.setup_cancel_import), onSkip)),
        ) {
            // Each edit writes back into the saveable password state, which feeds both the field's
            // value and the unlock action.
            StageFieldRow(
                OwnTVIcon.PENCIL,
                label,
                password,
                { password = it },
                SettingHelp(label, ""),
                Modifier.focusRequester(first),
                isPassword = true,
            )
        }
    } else {
        // Every state other than NeedPassword lands here, but success is non-null only for
        // Success. For any other state the title falls back to the imported text and the subtitle
        // to the legacy line.
        val success = state as? SourceImporter.ImportState.Success
        WizardFrame(
            step = WizardStep.PLAYLIST,
            title = stringResource(
                if (success?.restoredConfiguration == true) R.string.setup_backup_restored else R.string.setup_backup_imported,
            ),
            sub = importBackupStepSubtitle(success),
            back = null,
            next = WizardAction(
                stringResource(R.string.setup_continue),
                onContinue,
                rememberFirstFocus(),
            ),
        ) {
            // Result rows are drawn only for Success, inside the frame's column scope.
            success?.let {
                importBackupStepDetails(
                    success,
                    wizardFrame = this@WizardFrame,
                )
            }
        }
    }
}

/**
 * Builds the subtitle lines and joins them with newlines. The legacy line is added when there is
 * no Success or when restoredConfiguration and credentialsEncrypted are both false. For example, a
 * null state yields only that one line.
 */
@Composable
private fun importBackupStepSubtitle(state: SourceImporter.ImportState.Success?) = listOfNotNull(
    state?.restoredConfiguration?.let { stringResource(R.string.setup_restored_configuration) },
    state?.credentialsEncrypted?.let {
        stringResource(R.string.setup_restored_credentials_encrypted)
    },
    if (state == null || (
        !state.restoredConfiguration &&
            !state.credentialsEncrypted
        )
    ) {
        stringResource(R.string.setup_legacy_imported)
    } else {
        null
    },
).joinToString("\n")

/**
 * Runs as an extension of the frame's ColumnScope so each row is placed in that column. A row
 * appears only when its value is present, true or positive.
 */
@Composable
private fun importBackupStepDetails(
    state: SourceImporter.ImportState.Success,
    wizardFrame: ColumnScope,
) = wizardFrame.run {
    summaryText(state.counts)?.let { text ->
        ImportResultRow(OwnTVIcon.CHECK, text)
    }
    // Null or zero restoredItems draws no row. The count both picks the plural form and fills the
    // format argument.
    state.restoredItems?.takeIf { it > 0 }?.let { items ->
        ImportResultRow(
            OwnTVIcon.CHECK,
            pluralStringResource(R.plurals.setup_restored_items, items, items),
        )
    }
    if (state.passwordsOmitted) {
        ImportResultRow(OwnTVIcon.PEOPLE, stringResource(R.string.setup_passwords_omitted))
    }
    if (state.skippedSources > 0) {
        ImportResultRow(
            OwnTVIcon.INFO,
            pluralStringResource(
                R.plurals.setup_skipped_sources,
                state.skippedSources,
                state.skippedSources,
            ),
        )
    }
    if (state.invalidLocale) {
        ImportResultRow(OwnTVIcon.LANGUAGE, stringResource(R.string.setup_invalid_locale))
    }
    // Warnings and remainder use StageSettingRow with an empty click handler instead of
    // ImportResultRow.
    warningText(state.warnings)?.let { text ->
        StageSettingRow(OwnTVIcon.INFO, text) {}
    }
    remainderText(state.remainder)?.let { text ->
        StageSettingRow(OwnTVIcon.DOWNLOADS, text) {}
    }
}

/**
 * The getter builds a new set of every BackupManager.Section on each read.
 */
private val allRestoreSections: Set<BackupManager.Section>
    get() = BackupManager.Section.entries.toSet()

/**
 * Chooses the whole frame from the import state, while progress and name only shape the running
 * frame.
 */
@Composable
fun ImportProgressStep(
    state: SourceImporter.ImportState,
    progress: ImportStage?,
    name: String?,
    onContinue: () -> Unit,
    onAddGuide: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onBackground: () -> Unit,
    allowBackground: Boolean = true,
    automaticProviderGuide: Boolean = false,
) {
    // Idle and NeedPassword show the same progress frame as Running, so this step never asks for a
    // password itself.
    when (state) {
        SourceImporter.ImportState.Running,
        SourceImporter.ImportState.Idle,
        is SourceImporter.ImportState.NeedPassword,
        -> {
            // With null progress there is no display, and the row falls back to the preparing text
            // with no detail.
            val display = progress?.let(::importProgressDisplay)
            WizardFrame(
                step = WizardStep.PLAYLIST,
                title = name?.let { stringResource(R.string.setup_importing_title, it) }
                    ?: stringResource(R.string.setup_importing_catalog),
                sub = stringResource(R.string.setup_watching_during_import),
                back = WizardAction(stringResource(R.string.common_cancel), onCancel),
                next = if (allowBackground) {
                    // With allowBackground false there is no primary action, and cancel is the
                    // only button.
                    WizardAction(
                        stringResource(R.string.setup_run_in_background),
                        onBackground,
                        rememberFirstFocus(),
                    )
                } else {
                    null
                },
            ) {
                StageSettingRow(
                    OwnTVIcon.DOWNLOADS,
                    display?.primaryText() ?: stringResource(R.string.setup_preparing_catalog),
                    display?.detailText(),
                    null,
                    {},
                )
            }
        }
        is SourceImporter.ImportState.Success -> {
            // The success frame has no secondary action, and back runs onContinue. Unlike the
            // backup details rows, restoredItems is listed here even when it is zero, while
            // skippedSources appears only when positive.
            WizardFrame(
                step = WizardStep.READY,
                title = stringResource(R.string.setup_all_set),
                sub = listOfNotNull(
                    state.counts?.summaryText(active = true),
                    state.restoredItems?.let {
                        pluralStringResource(R.plurals.setup_restored_items, it, it)
                    },
                    if (state.passwordsOmitted) {
                        stringResource(R.string.setup_passwords_omitted)
                    } else {
                        null
                    },
                    (state.skippedSources.takeIf { it > 0 })?.let {
                        pluralStringResource(R.plurals.setup_skipped_sources, it, it)
                    },
                    if (state.invalidLocale) {
                        stringResource(R.string.setup_invalid_locale)
                    } else {
                        null
                    },
                    state.warnings.warningText(),
                    state.remainder.remainderText(),
                ).joinToString("\n"),
                back = null,
                next = WizardAction(
                    stringResource(R.string.setup_continue),
                    onContinue,
                    rememberFirstFocus(),
                ),
                onBack = onContinue,
            ) {
                // Guide content is placed in the frame's column scope and receives the
                // automatic-guide flag with its add callback.
                importProgressGuide(
                    automaticProviderGuide = automaticProviderGuide,
                    onAddGuide = onAddGuide,
                )
            }
        }
        is SourceImporter.ImportState.Failed -> {
            // On failure, back calls onCancel and the retry action takes first focus; the subtitle
            // is the failure's display text.
            WizardFrame(
                step = WizardStep.PLAYLIST,
                title = stringResource(R.string.setup_import_failed),
                sub = state.failure.displayText(),
                back = WizardAction(stringResource(R.string.common_back), onCancel),
                next = WizardAction(
                    stringResource(R.string.setup_try_again_caps),
                    onRetry,
                    rememberFirstFocus(),
                ),
            )
        }
    }
}

/*
 * Renders the guide section of the setup import progress column, and a single caller-supplied flag
 * decides which of two forms appears.
 */
/**
 * Guide part of the import progress frame: a note when the provider's guide
 * loads in the background, otherwise a row that opens adding a guide.
 */
@Composable
internal fun ColumnScope.importProgressGuide(
    automaticProviderGuide: Boolean,
    onAddGuide: () -> Unit,
) {
    // When this flag is true, nothing here is clickable, so onAddGuide is never invoked in this
    // branch.
    if (automaticProviderGuide) {
        Text(
            stringResource(R.string.panel_guide_background),
            color = StageColors.muted,
            style = stageText(19, 500),
        )
    } else {
        // The row gets onAddGuide as its action and SettingValue.Opens(null) as its value, so the
        // caller decides what adding a guide does.
        StageSettingRow(OwnTVIcon.EPG, stringResource(R.string.setup_add_guide), stringResource(R.string.setup_add_guide_line), SettingValue.Opens(null), onAddGuide)
    }
}

/*
 * Renders the profile-creation step of the setup wizard as a form for a name, an avatar, a kid
 * flag, an optional PIN and an optional picture file, all held in remembered Compose state. The
 * form sits inside WizardFrame, whose primary action passes the collected values to onCreate only
 * when the form is valid. Setting picking to true overlays ProfilePictureChooser, and its
 * callbacks write the chosen file back into the form state and close the overlay.
 */
    /**
     * onCreate receives the PIN as null when the field is blank. avatarId is passed exactly as
     * held, so it is -1 if the user never picks an avatar.
     */
    @Composable
    private fun ProfileStep(onCreate: (name: String, avatarId: Int, isKid: Boolean, pin: String?, picture: File?) -> Unit, onBack: () -> Unit) {
        var name by remember { mutableStateOf("") }
        // Starts at -1, and nothing in the validity check requires a different value before
        // creation.
        var avatarId by remember { mutableIntStateOf(-1) }
        var isKid by remember { mutableStateOf(false) }
        var pin by remember { mutableStateOf("") }
        var picture by remember { mutableStateOf<File?>(null) }
        var picking by remember { mutableStateOf(false) }
        // Attached to the name field below, so that field is the focus target the wizard requests
        // first.
        val firstFocus = rememberFirstFocus()
        // A PIN is optional, but when given it needs at least four characters.
        val valid = name.isNotBlank() && (pin.isEmpty() || pin.length >= 4)
        val nameLabel = stringResource(R.string.profiles_name)
        val pinLabel = stringResource(R.string.profiles_optional_pin)
        val formHelp = stringResource(R.string.settings_form_field_help)
        WizardFrame(
            step = WizardStep.PROFILE,
            title = stringResource(R.string.profiles_gate_title),
            sub = stringResource(R.string.setup_profile_sub),
            back = WizardAction(stringResource(R.string.common_back), onBack),
            next = WizardAction(stringResource(R.string.setup_create_profile), remember(valid, onCreate) {
                {
                    // Repeats the check even though the action is already disabled when invalid,
                    // so a call to the lambda through any other path cannot create an invalid
                    // profile.
                    if (valid) {
                        // For example, pin "" is sent as null, while pin "1234" is sent unchanged.
                        onCreate(name, avatarId, isKid, pin.ifBlank { null }, picture)
                    }
                }
            }, enabled = valid),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.Medium)) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    singleLine = true, label = { Text(nameLabel) },
                    modifier = Modifier.fillMaxWidth().focusRequester(firstFocus).semantics { contentDescription = "$nameLabel $formHelp" },
                )
                AvatarPicker(
                    selectedId = avatarId,
                    onSelected = { avatarId = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(onClick = { picking = true }) {
                    // Shows the chosen file's name once a picture is set, and the prompt string
                    // otherwise.
                    Text(picture?.name ?: stringResource(R.string.profiles_choose_picture))
                }
                Row(Modifier.fillMaxWidth().padding(Spacing.Small), verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = isKid, onCheckedChange = { isKid = it })
                    Text(text = stringResource(R.string.profiles_kid), modifier = Modifier.padding(start = Spacing.Medium))
                }
                OutlinedTextField(
                    value = pin, onValueChange = { pin = it },
                    singleLine = true, label = { Text(pinLabel) },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "$pinLabel $formHelp" },
                )
            }
        }

        // Picture picker overlay — shown on top of the wizard when active.
        if (picking) {
            // The callbacks are remembered without keys, which is enough here because they only
            // assign through state delegates. Every path, including clearing, also resets picking,
            // which removes the overlay.
            val handlePick = remember { { file: File -> picture = file; picking = false } }
            val handleClear = remember { { picture = null; picking = false } }
            val handleDismiss = remember { { picking = false } }
            ProfilePictureChooser(
                hasPicture = picture != null,
                onPick = handlePick,
                onClear = handleClear,
                onDismiss = handleDismiss,
            )
        }
    }
