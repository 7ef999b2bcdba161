/*
 * The settings pages More shows beside its sheet: Backup & restore (over the BackupManager), Local
 * sync (over the local receiver the wizard uses too) and the developer page; and the radio mark of
 * single-choice rows.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.backup.LocalSync
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** Where backups made on this device are kept. */
internal fun backupDir(context: android.content.Context) = File(context.getExternalFilesDir(null) ?: context.filesDir, "backups")

/**
 * Writes a backup (sealed with the password, when one is given), restores one of those kept, and
 * syncs this device's setup to a TV that listens (its Local sync page shows the address).
 */
@Composable
fun BackupScreen(modifier: Modifier, focusRequester: FocusRequester) {
    val context = LocalContext.current
    val backup = koinInject<BackupManager>()
    val settings = koinInject<SettingsRepository>()
    val scope = rememberCoroutineScope()
    // One password field serves both writing and restoring, and an empty value is passed as null,
    // meaning no password.
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // A counter whose only purpose is to invalidate the file listing below after each successful
    // write.
    var revision by remember { mutableStateOf(0) }
    var restoring by remember { mutableStateOf<File?>(null) }
    var address by remember { mutableStateOf("") }
    val sync = koinInject<LocalSync>()
    // Lists kept backups with a restorable extension, newest first. listFiles gives null when the
    // folder is missing, which becomes an empty list. The list is read again only when revision
    // changes.
    val files = remember(revision) {
        backupDir(context).listFiles { f -> f.extension in BackupManager.RESTORE_EXTENSIONS }.orEmpty().sortedByDescending { it.lastModified() }
    }
    // Resolved here because the coroutines below cannot call the composable stringResource.
    val done = stringResource(R.string.backup_written)
    val failed = stringResource(R.string.backup_failed)
    val restored = stringResource(R.string.setup_backup_restored)
    val help = stringResource(R.string.settings_form_field_help)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.mpx)) {
        Text(stringResource(R.string.settings_backup_restore), color = StageColors.text, style = stageText(32, 800))
        val label = stringResource(R.string.setup_backup_password)
        StageFieldRow(OwnTVIcon.PERSON, label, password, { password = it }, SettingHelp(label, help), isPassword = true)
        StageButton(stringResource(R.string.backup_now), {
            scope.launch {
                message = try {
                    // The yyyyMMdd-HHmmss stamp makes names sort by time as plain text.
                    val name = "owntv-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".owntv"
                    // The folder is created before the first write, and an empty password writes
                    // an unsealed backup.
                    backup.write(File(backupDir(context).apply { mkdirs() }, name), password.ifEmpty { null })
                    settings.setLastBackupAt(System.currentTimeMillis())
                    revision++
                    done
                } catch (e: CancellationException) {
                    // Cancellation is rethrown, so leaving the screen stops the work instead of
                    // reporting it as a failed backup.
                    throw e
                } catch (e: Exception) {
                    failed
                }
            }
        }, Modifier.focusRequester(focusRequester))
        message?.let { Text(it, color = StageColors.muted, style = stageText(17, 600)) }
        val to = stringResource(R.string.local_sync_send_to)
        StageFieldRow(OwnTVIcon.SHARE, to, address, { address = it }, SettingHelp(to, help))
        StageButton(stringResource(R.string.local_sync_send), {
            // The address is trimmed, and the Boolean that send returns picks the sent or failed
            // message; getString is used because this runs in a coroutine.
            scope.launch { message = context.getString(if (sync.send(address.trim())) R.string.local_sync_sent else R.string.local_sync_send_failed) }
        }, primary = false)
        // Remembered so a single short date-and-time formatter serves every row.
        val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            // Rows are keyed by path so they keep their identity when a new backup reorders the
            // list.
            items(files, key = { it.path }) { file ->
                StageSettingRow(OwnTVIcon.FOLDER, file.name, format.format(Date(file.lastModified())),
                    SettingValue.Opens(stringResource(R.string.settings_backup_restore_action)), { restoring = file })
            }
        }
    }
    // The dialog shows while a file is pending. Its device state is remembered inside this block,
    // so it starts false each time. Because isFirstRun is false the row that could set it is never
    // shown, so device settings are never restored from this page.
    restoring?.let { file ->
        val device = remember { mutableStateOf(false) }
        // Every section starts ticked.
        SectionPickerDialog(
            stringResource(R.string.settings_backup_what_restore), BackupManager.Section.entries, BackupManager.Section.entries.toSet(),
            stringResource(R.string.settings_backup_restore_action),
            onConfirm = { sections ->
                restoring = null
                scope.launch {
                    message = try {
                        // The page's password is passed, or null when the field is empty, together
                        // with only the sections the user ticked.
                        backup.restore(file, password.ifEmpty { null }, sections, device.value)
                        restored
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: BackupManager.PasswordRequired) {
                        // A sealed backup restored without a password asks the user to fill in the
                        // field above and try again.
                        context.getString(R.string.setup_backup_encrypted_prompt)
                    } catch (e: Exception) {
                        failed
                    }
                }
            },
            onDismiss = { restoring = null }, deviceSettings = device, isFirstRun = false,
        )
    }
}

/** Listens for another device's setup, showing the address to send it to, and restores what it receives. */
@Composable
fun LocalSyncScreen(modifier: Modifier, focusRequester: FocusRequester) {
    val sync = koinInject<LocalSync>()
    // Both values come from the shared LocalSync rather than this screen, so listening and its
    // last result outlast this page; only the switch starts or stops it.
    val state by sync.state.collectAsState()
    val received by sync.received.collectAsState()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.mpx)) {
        Text(stringResource(R.string.local_sync_title), color = StageColors.text, style = stageText(32, 800))
        // The address hint wins over the failure text, and with neither the row shows no subtitle.
        StageSettingRow(OwnTVIcon.PHONE, stringResource(R.string.local_sync_receive), when {
            state.address != null -> stringResource(R.string.local_sync_hint, state.address!!)
            state.failed -> stringResource(R.string.remote_failed)
            else -> null
        }, SettingValue.Switch(state.listening), { if (state.listening) sync.stop() else sync.start(LOCAL_SYNC_PORT) },
            Modifier.focusRequester(focusRequester))
        // Null until something arrives; RESTORED shows success, and any other value is shown as a
        // failure.
        received?.let {
            Text(stringResource(if (it == LocalSync.Received.RESTORED) R.string.setup_backup_restored else R.string.local_sync_failed),
                color = StageColors.muted, style = stageText(17, 600))
        }
    }
}

/** The developer page: the panel's address and the update check; [onBack] returns to the sheet. */
@Composable
fun DeveloperScreen(onBack: () -> Unit) {
    val settings = koinInject<SettingsRepository>()
    val panel by settings.panelConfigUrl.collectAsState()
    val updates by settings.updateCheckOnStart.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on panel, so the draft resets whenever the stored address changes, for example after
    // OK saves it trimmed.
    var text by remember(panel) { mutableStateOf(panel) }
    val label = stringResource(R.string.developer_panel_address)
    Column(verticalArrangement = Arrangement.spacedBy(8.mpx)) {
        Text(stringResource(R.string.developer_title), color = StageColors.text, style = stageText(32, 800))
        StageFieldRow(OwnTVIcon.CLOUD, label, text, { text = it }, SettingHelp(label, stringResource(R.string.settings_form_field_help)))
        StageSettingRow(OwnTVIcon.REFRESH, stringResource(R.string.settings_update_check), value = SettingValue.Switch(updates),
            onClick = { scope.launch { settings.setUpdateCheckOnStart(!updates) } })
        Row(horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
            StageButton(stringResource(R.string.common_back), onBack, primary = false)
            // OK saves without leaving the page, and Back leaves without saving.
            StageButton(stringResource(R.string.common_ok), { scope.launch { settings.setPanelConfigUrl(text.trim()) } })
        }
    }
}

/** The mark of a single-choice row: a ring, filled with the accent when [selected]. */
@Composable
fun StageRadio(selected: Boolean) {
    val accent = stageAccent.accent
    // The ring is 22 units wide with a 2-unit border, and a selected ring holds a centred accent
    // dot half that width.
    Box(Modifier.size(22.mpx).border(2.mpx, if (selected) accent else StageColors.muted, CircleShape), contentAlignment = Alignment.Center) {
        if (selected) Box(Modifier.size(11.mpx).background(accent, CircleShape))
    }
}
