/*
 * Renders the setup wizard's import screens with Compose. One step either asks for a backup
 * password or reports what a finished backup import restored, and another switches on
 * SourceImporter.ImportState to show running, success and failure frames. Every screen is a
 * WizardFrame with up to three WizardActions, and the focus requester from rememberFirstFocus is
 * attached to the primary action or the password field. Import results come from the fields of
 * Success, either joined into a newline-separated subtitle or shown as one row per fact. Callers
 * move the wizard along by passing a new state, and the only local state is the typed password.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import java.io.File
import tv.own.owntv.R
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.core.sync.ImportStage
import tv.own.owntv.core.sync.importProgressDisplay
import tv.own.owntv.features.settings.SettingHelp
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.detailText
import tv.own.owntv.ui.components.primaryText
import tv.own.owntv.ui.components.remainderText
import tv.own.owntv.ui.components.summaryText
import tv.own.owntv.ui.components.warningText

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
            step = WizardStep.IMPORT,
            title = stringResource(R.string.setup_password_required),
            subtitle = stringResource(R.string.setup_password_required_subtitle, state.file.name),
            primary = WizardAction(
                stringResource(R.string.setup_unlock_and_import),
                { onPassword(state.file, password.takeIf(String::isNotEmpty)) },
                first,
                password.isNotEmpty(),
            ),
            secondary = WizardAction(stringResource(R.string.common_back), onBack),
            tertiary = WizardAction(stringResource(R.string.setup_cancel_import), onSkip),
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
            step = WizardStep.IMPORT,
            title = stringResource(
                if (success?.restoredConfiguration == true) R.string.setup_backup_restored else R.string.setup_backup_imported,
            ),
            subtitle = importBackupStepSubtitle(success),
            primary = WizardAction(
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
                subtitle = stringResource(R.string.setup_watching_during_import),
                secondary = WizardAction(stringResource(R.string.common_cancel), onCancel),
                primary = if (allowBackground) {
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
                subtitle = listOfNotNull(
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
                secondary = null,
                primary = WizardAction(
                    stringResource(R.string.setup_continue),
                    onContinue,
                    rememberFirstFocus(),
                ),
                onBack = onContinue,
            ) {
                // Guide content is placed in the frame's column scope and receives the
                // automatic-guide flag with its add callback.
                importProgressGuideContent(
                    automaticProviderGuide = automaticProviderGuide,
                    onAddGuide = onAddGuide,
                    wizardFrame = this@WizardFrame,
                )
            }
        }
        is SourceImporter.ImportState.Failed -> {
            // On failure, back calls onCancel and the retry action takes first focus; the subtitle
            // is the failure's display text.
            WizardFrame(
                step = WizardStep.PLAYLIST,
                title = stringResource(R.string.setup_import_failed),
                subtitle = state.failure.displayText(),
                secondary = WizardAction(stringResource(R.string.common_back), onCancel),
                primary = WizardAction(
                    stringResource(R.string.setup_try_again_caps),
                    onRetry,
                    rememberFirstFocus(),
                ),
            )
        }
    }
}
