/*
 * The profile's sources: each row shows a source and its last read; OK on one opens its actions
 * (read it again, give it a guide address, delete it). [epgAdd] opens the guide-address popup for
 * the newest source, as the shell asks after an import.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
fun ManageSourcesScreen(vm: SettingsViewModel, epgAdd: Boolean, onEpgAdd: (Boolean) -> Unit, onBack: () -> Unit) {
    // Both `refreshing` and `refreshFailed` hold a single source id or null, so at most one row
    // shows each state.
    val sources by vm.sources.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    val failed by vm.refreshFailed.collectAsState()
    // Each non-null value opens its own popup. The actions pass the source from `chosen` to
    // `deleting` or `guideFor`, so only one popup shows at a time.
    var chosen by remember { mutableStateOf<SourceEntity?>(null) }
    var deleting by remember { mutableStateOf<SourceEntity?>(null) }
    var guideFor by remember { mutableStateOf<SourceEntity?>(null) }
    // This is checked during composition. While the shell asks (`epgAdd`) and no guide popup is
    // open, it opens one for the last source in the list. If the list is still empty, it waits for
    // the next emission. The popup's close reports onEpgAdd(false); without that, it would reopen
    // after closing.
    if (epgAdd && guideFor == null && sources.isNotEmpty()) guideFor = sources.last()
    // Remembered so the short date-and-time formatter is built once and not on each recomposition.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
    val icons = ManageSourcesIcons

    Column(Modifier.fillMaxSize()) {
        Text(stringResource(R.string.settings_manage_sources), color = StageColors.text, style = stageText(32, 800))
        Spacer(Modifier.height(18.mpx))
        // Shown above the list, which stays empty in this case.
        if (sources.isEmpty()) Text(stringResource(R.string.settings_no_sources), color = StageColors.muted, style = stageText(18, 500))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            // Keying by id keeps each row's state with its source when sources are added or
            // deleted.
            items(sources, key = { it.id }) { source ->
                val state = when {
                    refreshing == source.id -> stringResource(R.string.settings_source_refreshing)
                    failed == source.id -> stringResource(R.string.settings_source_refresh_failed)
                    source.lastSyncAt != null -> stringResource(R.string.settings_source_read_at, format.format(Date(source.lastSyncAt)))
                    else -> null
                }
                // `listOfNotNull` drops a null state, so the subtitle is the type's name alone or
                // the type name and state joined with " · ".
                StageSettingRow(OwnTVIcon.PLAYLIST, source.name, listOfNotNull(source.type.name, state).joinToString(" · "),
                    SettingValue.Opens(null), { chosen = source })
            }
        }
        Spacer(Modifier.height(18.mpx))
        StageButton(stringResource(R.string.common_back), onBack, primary = false)
    }

    // Each action clears `chosen` first, so this popup closes before the next step's popup or work
    // starts.
    chosen?.let { source ->
        StagePopup({ chosen = null }, source.name, source.url) {
            // The refresh is launched in the view model, which then sets `refreshing` to this
            // source's id for the row above.
            SettingsPopupRow(stringResource(R.string.settings_source_refresh), { chosen = null; vm.refreshSource(source.id) }, icons.refreshIcon)
            // The current guide address is shown as the row's value; it is null when the source
            // has none.
            SettingsPopupRow(stringResource(R.string.settings_source_add_guide), { chosen = null; guideFor = source },
                { StageIconSlot(OwnTVIcon.EPG) }, value = source.epgUrl)
            SettingsPopupRow(stringResource(R.string.settings_source_delete), { chosen = null; deleting = source }, icons.deleteIcon)
        }
    }
    // Nothing is deleted until this is confirmed. Cancelling just clears `deleting`.
    deleting?.let { source ->
        StageConfirm(stringResource(R.string.settings_source_delete), stringResource(R.string.settings_source_delete_body, source.name),
            stringResource(R.string.settings_source_delete), { deleting = null; vm.deleteSource(source.id) }, { deleting = null },
            destructive = true, icon = OwnTVIcon.TRASH)
    }
    // Cancel and success both close through this lambda, which clears the popup and tells the
    // shell to stop asking.
    guideFor?.let { source -> GuideAddressPopup(vm, source) { guideFor = null; onEpgAdd(false) } }
}

@Composable
private fun StageIconSlot(icon: OwnTVIcon) = tv.own.owntv.ui.stage.StagePopupIcon(icon)

/** Asks for a guide (XMLTV) address for [source] and loads it. */
@Composable
private fun GuideAddressPopup(vm: SettingsViewModel, source: SourceEntity, onDone: () -> Unit) {
    // Starts from the source's current guide address, or empty. The text lives only while the
    // popup stays open.
    var url by remember { mutableStateOf(source.epgUrl.orEmpty()) }
    // `busy` blocks a second tap while a load runs and switches the button to the refreshing
    // label.
    var busy by remember { mutableStateOf(false) }
    // Editing the address hides the earlier failure message.
    var failed by remember { mutableStateOf(false) }
    // The scope ends when the popup leaves composition, which cancels any load still being waited
    // on.
    val scope = rememberCoroutineScope()
    StagePopup(onDone, stringResource(R.string.settings_source_add_guide), source.name, width = 860.mpx) {
        val label = stringResource(R.string.settings_guide_address)
        StageFieldRow(OwnTVIcon.EPG, label, url, { url = it; failed = false }, SettingHelp(label, stringResource(R.string.settings_form_field_help)))
        if (failed) Text(stringResource(R.string.settings_guide_failed), color = StageColors.warn, style = stageText(17, 600))
        Row(Modifier.padding(top = 18.mpx), horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
            StageButton(stringResource(R.string.common_cancel), onDone, primary = false)
            StageButton(stringResource(if (busy) R.string.settings_source_refreshing else R.string.settings_guide_add), {
                if (!busy) scope.launch {
                    busy = true
                    // Returns false for an unknown source, an address that is blank after
                    // trimming, or a guide that could not be loaded.
                    val ok = vm.addEpgSource(source.id, url)
                    busy = false
                    // Only success closes the popup; a failure keeps it open with the warning
                    // shown.
                    if (ok) onDone() else failed = true
                }
            })
        }
    }
}
