/*
 * Two setup-wizard steps are built on WizardFrame. The first lets the user tick already-known
 * playlist sources and passes the chosen ids to a callback. The second draws the backup-restore
 * flow from the importer's ImportState: a file browser until a file is chosen, then a progress
 * frame, a password prompt or a failure message. Callbacks come from the caller, and each step
 * keeps only local UI state (the selected ids and the password text) in remember.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.io.File
import tv.own.owntv.R
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.BrowseMode
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.StorageBrowser

// ── step content ───────────────────────────────────────────────────────────

@Composable
private fun ExistingSourcesStep(
    sources: List<SourceEntity>,
    onAdd: (Set<Long>) -> Unit,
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
        primary = WizardAction(stringResource(R.string.common_back), onBack),
        secondary = WizardAction(
            pluralStringResource(
                R.plurals.setup_add_selected_playlists,
                selected.value.size,
                selected.value.size,
            ),
            remember(onAdd) { { if (selected.value.isNotEmpty()) onAdd(selected.value) } },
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
                primary = WizardAction(stringResource(R.string.common_back), onBack),
                secondary = WizardAction(
                    stringResource(R.string.setup_restore),
                    remember(onPassword, state) { { if (pwd.value.isNotBlank()) onPassword(state.file, pwd.value) } },
                    enabled = pwd.value.isNotBlank(),
                ),
                tertiaryActions = if (state.sealed) {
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
                secondary = WizardAction(stringResource(R.string.common_back), onBack, rememberFirstFocus()),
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
