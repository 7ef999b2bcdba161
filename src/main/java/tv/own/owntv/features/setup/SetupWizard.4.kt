/*
 * Runs the display-size step of the setup wizard, where UI zoom, font size and app icon are
 * adjusted and a sample row shows the resulting text. The three values come from
 * DisplaySizeViewModel flows, and every row change goes back through a vm setter, so the screen
 * only redraws what the view model emits. Lowering zoom under 85 % goes through a confirmation
 * dialog held in local state. On entry the step refreshes the view model and puts focus on the
 * zoom row, and each way of closing the dialog sends focus back there.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.theme.UiZoom
import tv.own.owntv.features.settings.SettingValue
import tv.own.owntv.features.settings.StageSettingRow
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Each wizard step carries the string resource of its headline.
 */
private enum class WizardStep(val headlineRes: Int) {
    Welcome(R.string.setup_welcome),
    DisplaySize(R.string.setup_display),
    Playlist(R.string.setup_playlist),
    RemoteAudio(R.string.setup_remote),
    Done(R.string.setup_done),
}

// ════════════════════════════════════════════════════════════════════════════
// Display size step — UI zoom, font size and app icon, with a live preview
// of the resulting text size.
@Composable
private fun DisplaySizeStep(
        zoomFocus: FocusRequester,
        onContinue: () -> Unit,
        vm: DisplaySizeViewModel =
                androidx.hilt.navigation.compose.hiltViewModel<DisplaySizeViewModel>()
) {
    // collectAsStateWithLifecycle stops collecting below STARTED and recomposes the step whenever
    // the view model emits a new value.
    val zoom by vm.zoom.collectAsStateWithLifecycle()
    val fontSize by vm.fontSizePercent.collectAsStateWithLifecycle()
    val appIcon by vm.appIcon.collectAsStateWithLifecycle()

    // UI zoom: changing it re-scales every dp in the app. Dropping it below
    // 85 % asks for confirmation first, until the user has accepted once.
    var lowZoomAccepted by rememberSaveable { mutableStateOf(false) }
    // A non-null value means the low-zoom dialog is showing and holds the percent waiting for
    // confirmation. It uses remember, not rememberSaveable, so an open dialog is lost on
    // recreation, while lowZoomAccepted survives.
    var pendingLowZoom by remember { mutableStateOf<Int?>(null) }
    // Set by OK on the app-icon row.
    var pickIcon by remember { mutableStateOf(false) }
    // The lambda is rebuilt only when vm changes. It still sees the current zoom and
    // lowZoomAccepted, because reading a delegated state reads its value at call time. Stepping up
    // applies zoom + 5 directly, with no clamp or dialog here.
    val stepZoom: (Int) -> Unit = remember(vm) {
        { dir ->
            if (dir > 0) vm.setZoom(zoom + 5) else {
                // If zoom is 90, next is UiZoom.clamp(85), and 85 is applied at once. If zoom is
                // 85 and clamp leaves 80, the dialog holds 80 instead and zoom stays the same.
                val next = UiZoom.clamp(zoom - 5)
                // Below 85 % the confirmation dialog appears unless already accepted.
                if (next < 85 && !lowZoomAccepted) pendingLowZoom = next
                else vm.setZoom(next)
            }
        }
    }

    // The footer's Continue button calls onContinue. focusGroup makes the rows one group for D-pad
    // focus moves.
    WizardFrame(
            headline = stringResource(R.string.setup_display),
            hint = stringResource(R.string.setup_display_hint),
            pct = 20,
            accent = accent,
            reserveFooter = true,
            footer = { StageFooter(primary = stringResource(R.string.setup_continue).uppercase(), onPrimary = onContinue) },
            modifier = Modifier.focusGroup()
    ) {
        // OK on this row acts like Right, one step up. zoomFocus ties the row to the initial focus
        // request and to the focus restore after the dialog.
        StageSettingRow(
            icon = OwnTVIcon.EXPAND,
            label = stringResource(R.string.settings_ui_zoom),
            description = stringResource(R.string.setup_line_zoom),
                value = SettingValue.Stepper(stringResource(R.string.common_percent, zoom)),
                onClick = { stepZoom(1) },
            onStep = stepZoom,
            modifier = Modifier.focusRequester(zoomFocus),
        )
        // OK adds 5 and Left/Right add dir × 5. No bound is applied here, and the value is passed
        // straight to vm.setFontSize.
        StageSettingRow(
            icon = OwnTVIcon.PENCIL,
            label = stringResource(R.string.settings_font_size),
            description = stringResource(R.string.setup_line_font),
            value = SettingValue.Stepper(stringResource(R.string.common_percent, fontSize)),
            onClick = { vm.setFontSize(fontSize + 5) },
            onStep = { dir -> vm.setFontSize(fontSize + dir * 5) },
        )
        // App icon — Left/Right steps through the icons, wrapping around;
        // OK opens the picker.
        val icons = AppIcon.entries
        // If indexOf finds no match it returns -1, and the lookup falls back to the first icon.
        val iconRef = icons.indexOf(appIcon).coerceAtLeast(0)
        // Adding icons.size before the modulo keeps the index non-negative. With 4 icons at index
        // 0, Left gives (0 − 1 + 4) % 4 = 3, the last icon.
        StageSettingRow(
            icon = OwnTVIcon.SPARKLE,
            label = stringResource(R.string.settings_app_icon),
            description = stringResource(R.string.setup_line_app_icon),
            value = SettingValue.Custom { AppIconSwatches(icons, appIcon) },
            onClick = { pickIcon = true },
            onStep = { dir -> vm.setAppIcon(icons[(iconRef + dir + icons.size) % icons.size]) },
        )

        // Live width preview — a text sample at the real render size.
        Row(
                modifier = Modifier
                        .padding(top = 14.mpx)
                        .fillMaxWidth()
                        .height(84.mpx)
                        .background(StageColors.ink.copy(alpha = 0.05f), RoundedCornerShape(20.mpx))
                        .padding(horizontal = 22.mpx),
                horizontalArrangement = Arrangement.spacedBy(18.mpx),
                verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed caption that marks the row as a preview.
            Text(
                    text = stringResource(R.string.settings_panel_width_preview).uppercase(),
                    color = StageColors.dim,
                    style = stageText(13, 800, 0.13.em)
            )
            // weight(1f) gives the sample title all the width left over, so the accent label is
            // pushed to the right edge.
            Text(stringResource(R.string.home_row_now_trending), modifier = Modifier.weight(1f), color = StageColors.text, style = stageText(21, 700))
            Text(stringResource(R.string.common_on), color = stageAccent.accent, style = stageText(18, 700))
        }
    }
    // Re-adopt the saved settings whenever the step is (re)entered.
    LaunchedEffect(Unit) { vm.refresh() }
    // Start with focus on the zoom row.
    LaunchedEffect(Unit) { runCatching { zoomFocus.requestFocus() } }

    // Confirming applies the held percent and sets lowZoomAccepted, so later steps below 85 skip
    // the dialog. Dismissing or cancelling drops it and leaves zoom unchanged. Every path asks for
    // focus on the zoom row again. runCatching absorbs the exception requestFocus throws when the
    // requester is not attached.
    pendingLowZoom?.let { percent ->
        AlertDialog(
                onDismissRequest = {
                    pendingLowZoom = null
                    runCatching { zoomFocus.requestFocus() }
                },
                title = { Text(stringResource(R.string.settings_zoom_low_title)) },
                text = { Text(stringResource(R.string.settings_zoom_low_body, percent)) },
                confirmButton = {
                    TextButton(onClick = {
                        vm.setZoom(percent)
                        lowZoomAccepted = true
                        pendingLowZoom = null
                        runCatching { zoomFocus.requestFocus() }
                    }) { Text(stringResource(R.string.settings_zoom_low_confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        pendingLowZoom = null
                        runCatching { zoomFocus.requestFocus() }
                    }) { Text(stringResource(R.string.common_cancel)) }
                },
        )
    }

}
