/*
 * Compose screens and dialogs for receiving a backup and restoring it. SectionPickerDialog gathers
 * a set of backup sections and passes it to onConfirm, while the device-settings choice lives in a
 * MutableState that the caller owns. EpgSyncDialog draws the guide prompt from an EpgSyncUi value.
 * RemoteBackupRestoreScreen leaves starting and stopping its receiver to callbacks tied to its
 * time in composition, and forwards each file from the flow. SetupLocalSyncScreen runs its own
 * LocalReceiver, writes the received body to a cache file and restores every section with device
 * settings. Both screens draw through ReceiverPanel, and receiverText turns a ReceiverState into
 * their status line.
 */
package tv.own.owntv.features.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import java.io.File
import kotlinx.coroutines.flow.Flow
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.backup.LocalReceiver
import tv.own.owntv.core.backup.ReceiverState
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** Port of the receiver a phone sends a backup to. */
const val REMOTE_BACKUP_PORT = 8766

/** Port of the receiver another device sends its whole setup to. */
const val LOCAL_SYNC_PORT = 8767

/** Asks which backup sections to restore; all start ticked, and device settings are opt-in. */
@Composable
fun SectionPickerDialog(
    title: String,
    entries: List<BackupManager.Section>,
    all: Set<BackupManager.Section>,
    actionLabel: String,
    onConfirm: (Set<BackupManager.Section>) -> Unit,
    onDismiss: () -> Unit,
    deviceSettings: MutableState<Boolean>,
    isFirstRun: Boolean,
) {
    // Remembered without keys, so the set is seeded from all once per showing and a new all passed
    // later does not reset what the user has ticked.
    var chosen by remember { mutableStateOf(all) }
    StagePopup(onDismiss = onDismiss, title = title, width = 760.mpx) {
        // Each row toggles its section in or out; with {PROFILES, PLAYLISTS} chosen, clicking
        // PLAYLISTS leaves {PROFILES}.
        entries.forEach { section ->
            StageSettingRow(
                icon = OwnTVIcon.CHECK,
                title = stringResource(section.label),
                value = SettingValue.Switch(section in chosen),
                onClick = { chosen = if (section in chosen) chosen - section else chosen + section },
            )
        }
        // On a first run there is nothing of this device's own to keep, so its settings may go.
        if (isFirstRun) {
            // The choice is written straight into the caller's state, because onConfirm carries
            // only the sections and the caller reads deviceSettings itself.
            StageSettingRow(
                icon = OwnTVIcon.EXPAND,
                title = stringResource(R.string.backup_device_settings),
                value = SettingValue.Switch(deviceSettings.value),
                onClick = { deviceSettings.value = !deviceSettings.value },
            )
        }
        Row(Modifier.padding(top = 18.mpx), horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
            StageButton(stringResource(R.string.common_cancel), onDismiss, primary = false)
            // With nothing ticked the button does nothing and the dialog stays open, so onConfirm
            // never receives an empty set.
            StageButton(actionLabel, { if (chosen.isNotEmpty()) onConfirm(chosen) })
        }
    }
}

/**
 * The when has no else, so the compiler requires a branch for every Section and a new entry cannot
 * build without a label.
 */
private val BackupManager.Section.label: Int
    get() = when (this) {
        BackupManager.Section.PROFILES -> R.string.backup_section_profiles
        BackupManager.Section.PLAYLISTS -> R.string.backup_section_playlists
        BackupManager.Section.HISTORY -> R.string.backup_section_history
    }

/** The guide prompt: [visible] shows it, [running] while a guide sync started here runs. */
data class EpgSyncUi(val visible: Boolean = false, val running: Boolean = false)

@Composable
fun EpgSyncDialog(
    state: EpgSyncUi,
    onSync: () -> Unit,
    onDismiss: () -> Unit,
    onBackground: () -> Unit,
) {
    /**
     * Nothing is composed while hidden, so the caller shows and hides the dialog by flipping
     * visible rather than by removing the call.
     */
    if (!state.visible) return
    StagePopup(
        onDismiss = onDismiss,
        title = stringResource(R.string.epg_sync_title),
        subtitle = stringResource(if (state.running) R.string.epg_sync_running else R.string.epg_sync_body),
        width = 760.mpx,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
            StageButton(stringResource(R.string.epg_sync_later), onDismiss, primary = false)
            StageButton(stringResource(R.string.epg_sync_background), onBackground, primary = false)
            // While a sync started here is running, the button that starts one is left out; Later
            // and Background stay available.
            if (!state.running) StageButton(stringResource(R.string.epg_sync_now), onSync)
        }
    }
}

/** Waits for a phone to send a backup file; each received file goes to [onFile]. */
@Composable
fun RemoteBackupRestoreScreen(
    state: ReceiverState,
    backups: Flow<File>,
    onStartRestore: (Int) -> Unit,
    onStopRestore: () -> Unit,
    onFile: (File) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on Unit, the receiver starts once on REMOTE_BACKUP_PORT when the screen enters
    // composition and stops when it leaves; recomposing with new lambdas does not restart it.
    DisposableEffect(Unit) {
        onStartRestore(REMOTE_BACKUP_PORT)
        onDispose(onStopRestore)
    }
    // Collection restarts only when a different Flow instance is passed in.
    LaunchedEffect(backups) { backups.collect { onFile(it) } }
    ReceiverPanel(stringResource(R.string.remote_send_backup), receiverText(state), onBack)
}

/**
 * Takes over the setup of another device on the network: it sends its backup (unsealed) to this
 * TV's receiver, which restores every section with the device settings, then [onDone].
 */
@Composable
fun SetupLocalSyncScreen(onDone: () -> Unit, onBack: () -> Unit) {
    val backup = koinInject<BackupManager>()
    val cache = LocalContext.current.cacheDir
    var state by remember { mutableStateOf(ReceiverState()) }
    var received by remember { mutableStateOf<File?>(null) }
    var failed by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        // Every upload overwrites the same cache file, and setting received wakes the
        // LaunchedEffect below; the handler always returns true.
        val receiver = LocalReceiver(page = "") { _, body ->
            val file = File(cache, "device-sync.owntv").apply { writeBytes(body) }
            received = file
            true
        }
        // If start throws, the screen shows the failure text; otherwise it is marked listening and
        // the value start returns fills the state's second field.
        state = runCatching { ReceiverState(true, receiver.start(LOCAL_SYNC_PORT)) }.getOrElse { ReceiverState(failed = true) }
        onDispose(receiver::stop)
    }
    // Runs again whenever received changes and returns at once while it is null.
    LaunchedEffect(received) {
        val file = received ?: return@LaunchedEffect
        // Restores with no password and all sections, device settings included; any exception sets
        // failed and keeps the screen, and only success calls onDone.
        failed = runCatching {
            backup.restore(file, null, BackupManager.Section.entries.toSet(), restoreDeviceSettings = true)
        }.isFailure
        if (!failed) onDone()
    }
    // Ordered by priority: failure first, then restore in progress, then the address hint, and
    // otherwise the generic receiver text.
    val text = when {
        failed -> stringResource(R.string.local_sync_failed)
        received != null -> stringResource(R.string.local_sync_restoring)
        state.address != null -> stringResource(R.string.local_sync_hint, state.address!!)
        else -> receiverText(state)
    }
    ReceiverPanel(stringResource(R.string.local_sync_title), text, onBack)
}

/**
 * Failure wins over an address, and a state with neither is shown as still starting.
 */
@Composable
internal fun receiverText(state: ReceiverState): String = when {
    state.failed -> stringResource(R.string.remote_failed)
    state.address != null -> stringResource(R.string.remote_open_address, state.address)
    else -> stringResource(R.string.remote_starting)
}

/** A receiver's screen: [title], what to do ([text]) and Back. */
@Composable
internal fun ReceiverPanel(title: String, text: String, onBack: () -> Unit) {
    // The remote's Back key and the pill both go to onBack.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().padding(96.mpx), verticalArrangement = Arrangement.spacedBy(18.mpx)) {
        Text(title, color = StageColors.text, style = stageText(36, 800))
        Text(text, color = StageColors.muted, style = stageText(20, 500))
        StagePill(stringResource(R.string.common_back), onBack)
    }
}
