/*
 * Runs the setup flow as one composable state machine: a saved Step value picks the screen, and
 * each screen's callbacks either move to another Step or call the shared SetupViewModel. Profile
 * creation, adding a source (Xtream, M3U, portal, reused sources or a phone push) and backup
 * restore all lead to view-model calls, and their collected state is fed back into the import and
 * restore screens. Remembered fields record where a branch started, so Back and Retry return
 * there. A backup section picker and an EPG sync prompt are drawn over whichever step is showing.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.features.settings.EpgSyncDialog
import tv.own.owntv.features.settings.RemoteBackupRestoreScreen
import tv.own.owntv.features.settings.SectionPickerDialog
import tv.own.owntv.features.settings.SetupLocalSyncScreen
import tv.own.owntv.features.shell.PendingShellRequest
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.stageBackground
import tv.own.owntv.ui.theme.stageAccent
import java.io.File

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
    val panelConfigUrl = "https://panel.example/api/index.php?action=getConfig"
    // When this check passes, PanelOnboarding takes the whole screen and the return below stops
    // the wizard from being composed at all.
    if (panelConfigUrl.isNotBlank()) {
        PanelOnboarding(
            url = panelConfigUrl,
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
    var backupUri by remember { mutableStateOf<File?>(null) }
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
                    body = stringResource(R.string.setup_disclaimer),
                    action = WizardAction(stringResource(R.string.common_back), { step = Step.DISPLAY_SIZE }),
                    primary = WizardAction(stringResource(R.string.setup_i_understand), { step = Step.SETUP_CHOICE }, focus),
                )
            }
            Step.SETUP_CHOICE -> {
                val profileFocus = rememberFirstFocus()
                WizardFrame(
                    step = WizardStep.PROFILE,
                    title = stringResource(R.string.setup_set_up_owntv),
                    body = stringResource(R.string.setup_setup_choice_description),
                    action = WizardAction(stringResource(R.string.common_back), { step = Step.DISCLAIMER }),
                    primary = null,
                ) {
                    WizardCards(
                        items = listOf(
                            WizardCard(
                                icon = OwnTVIcon.PROFILES,
                                title = stringResource(R.string.setup_create_a_profile),
                                description = stringResource(R.string.setup_create_profile_card),
                                onClick = { step = Step.CREATE_PROFILE },
                            ),
                            WizardCard(
                                icon = OwnTVIcon.PHONE,
                                title = stringResource(R.string.setup_sync_from_your_device),
                                description = stringResource(R.string.setup_sync_card),
                                onClick = { step = Step.SYNC_DEVICE },
                            ),
                            WizardCard(
                                icon = OwnTVIcon.CLOUD,
                                title = stringResource(R.string.setup_restore_from_cloud_or_local_backup),
                                description = stringResource(R.string.setup_backup_card),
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
                onSave = { name, color, kids, pin, avatar ->
                    vm.createProfile(name.ifBlank { defaultProfileName }, color, kids, pin, avatar)
                    step = Step.ADD_CONTENT
                },
                onBack = { if (firstRun) step = Step.SETUP_CHOICE else onCancel() },
            )
            // onFinish lets the user leave without adding content; vm.finish receives onDone and
            // completes the wizard.
            Step.ADD_CONTENT -> AddContentStep(
                hasExisting = existing.isNotEmpty(),
                onRemote = { step = Step.ADD_SOURCE_REMOTE },
                onAddSource = { step = Step.ADD_SOURCE },
                onExisting = { step = Step.EXISTING },
                onBackup = {
                    backupOrigin = Step.ADD_CONTENT
                    step = Step.IMPORT_BACKUP_CHOOSER
                },
                onFinish = { vm.finish(onDone) },
            )
            // remoteState is collected only while this branch is composed. A received payload goes
            // to ADD_SOURCE, where AddSourceScreen reads vm.remotePayload and clears it through
            // onConsume.
            Step.ADD_SOURCE_REMOTE -> {
                val companionState = vm.remoteState.collectAsStateWithLifecycle().value
                // Back stops the listener before leaving, so the port is not left open once the
                // user returns to ADD_CONTENT.
                RemoteSetupScreen(
                    state = companionState,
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
                sourceName = addPlaylistName,
                onGo = { vm.finish(onDone) },
                onAddEpg = {
                    PendingShellRequest.addEpg = true
                    vm.finish(onDone)
                },
                onRetry = {
                    vm.reset()
                    step = addPlaylistOrigin
                },
                onBack = {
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
                onUse = { added ->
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
                    body = stringResource(R.string.setup_restore_choice_description),
                    action = WizardAction(stringResource(R.string.common_back), { step = backupOrigin }),
                    primary = null,
                ) {
                    WizardCards(
                        items = listOf(
                            WizardCard(
                                icon = OwnTVIcon.PHONE,
                                title = stringResource(R.string.setup_from_phone),
                                description = stringResource(R.string.setup_upload_from_wifi_device),
                                onClick = { step = Step.IMPORT_BACKUP_REMOTE },
                            ),
                            WizardCard(
                                icon = OwnTVIcon.FOLDER,
                                title = stringResource(R.string.setup_local_file),
                                description = stringResource(R.string.setup_pick_backup_local),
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
                val companionState = vm.remoteState.collectAsStateWithLifecycle().value
                RemoteBackupRestoreScreen(
                    state = companionState,
                    backups = vm.remoteBackups,
                    onStartRestore = { port -> vm.startRemoteRestore(port) },
                    onStopRestore = { vm.stopRemoteRestore() },
                    onFile = {
                        backupSections = null
                        backupUri = it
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
                stepIndicator = if (backupOrigin == Step.SETUP_CHOICE) WizardStep.PROFILE else WizardStep.PLAYLIST,
                pick = {
                    backupSections = null
                    backupUri = it
                },
                selected = backupUri != null,
                onRestore = { file, password ->
                    vm.importBackup(file, password, backupSections, restoreDeviceSettings.value, onDone)
                },
                onClear = {
                    vm.reset()
                    backupUri = null
                    backupSections = null
                    step = backupOrigin
                },
            )
        }

        // Once a backup file is chosen and no sections are picked yet, ask what to restore.
        backupUri?.takeIf { backupSections == null }?.let { uri ->
            SectionPickerDialog(
                title = stringResource(R.string.settings_backup_what_restore),
                entries = BackupManager.Section.entries,
                all = allRestoreSections,
                actionLabel = stringResource(R.string.settings_backup_restore_action),
                onConfirm = { sections ->
                    backupSections = sections
                    vm.importBackup(uri, null, sections, restoreDeviceSettings.value, onDone)
                },
                onDismiss = {
                    vm.reset()
                    backupUri = null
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
