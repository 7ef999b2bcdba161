/*
 * Renders the guide section of the setup import progress column, and a single caller-supplied flag
 * decides which of two forms appears.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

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
