/*
 * The film-and-series metadata service: how its data is used (off, added to the provider's, or in
 * place of it) and its address.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
fun MetadataSettingsScreen(vm: SettingsViewModel, onBack: () -> Unit) {
    val mode by vm.settings.metadataMode.collectAsState()
    val address by vm.settings.metadataServiceUrl.collectAsState()
    var editing by remember { mutableStateOf(false) }
    // Moves the mode by dir and wraps at both ends through mod; with three modes, ordinal 0 and
    // dir -1 give (-1).mod(3) = 2, the last mode.
    val step: (Int) -> Unit = { dir -> vm.update { setMetadataMode(MetadataMode.entries[(mode.ordinal + dir).mod(MetadataMode.entries.size)]) } }
    Column(Modifier.fillMaxSize()) {
        Text(stringResource(R.string.settings_metadata_service), color = StageColors.text, style = stageText(32, 800))
        Spacer(Modifier.height(18.mpx))
        // A click steps forward by one, and onStep passes on the direction from left or right.
        StageSettingRow(OwnTVIcon.IMAGE, stringResource(R.string.metadata_mode), null, SettingValue.Stepper(mode.words()), { step(1) }, onStep = step)
        SettingsPopupRow(stringResource(R.string.metadata_address), { editing = true },
            MetadataSettingsIcons.addressIcon, value = address)
        Spacer(Modifier.height(18.mpx))
        StageButton(stringResource(R.string.common_back), onBack, primary = false)
    }
    if (editing) {
        // Remembered inside the if, so the draft is dropped when the popup closes and seeded again
        // from the stored address the next time it opens.
        var text by remember { mutableStateOf(address) }
        val label = stringResource(R.string.metadata_address)
        StagePopup({ editing = false }, label, width = 860.mpx) {
            StageFieldRow(OwnTVIcon.SHARE, label, text, { text = it }, SettingHelp(label, stringResource(R.string.settings_form_field_help)))
            // Only OK saves, and it saves the trimmed text; dismissing the popup throws the draft
            // away.
            StageButton(stringResource(R.string.common_ok), { vm.update { setMetadataServiceUrl(text.trim()) }; editing = false })
        }
    }
}
