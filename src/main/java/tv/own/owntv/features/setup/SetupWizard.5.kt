/*
 * Renders the display-size step of the setup flow and a compact row of app-icon swatches.
 * DisplaySizeStep reads zoom and app icon from DisplaySizeViewModel as lifecycle-aware state and
 * shows a progress indicator until zoom is known. After that it shows a preview, a slider and
 * three preset buttons, which all write back through vm.setZoom. Choosing 80 % from a higher zoom
 * first needs a confirmation dialog. Icon changes go through a popup picker and vm.setAppIcon.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.ui.components.AppIconPicker
import tv.own.owntv.ui.components.BrandMark
import tv.own.owntv.ui.format.localizedInteger
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Two FocusRequesters are passed in so the icon picker's tiles and the zoom slider can be focused
 * from inside callbacks.
 */
@Composable
private fun ColumnScope.DisplaySizeStep(
    vm: DisplaySizeViewModel,
    tileFocus: FocusRequester,
    zoomFocus: FocusRequester,
) {
    val zoom by vm.zoom.collectAsStateWithLifecycle()
    val appIcon by vm.appIcon.collectAsStateWithLifecycle()
    // These flags are held with remember, so they reset when the step leaves composition. After
    // that the 80 % confirmation is asked again.
    var pickIcon by remember { mutableStateOf(false) }
    var lowZoomAccepted by remember { mutableStateOf(false) }
    // This holds the zoom waiting for confirmation. While it is non-null the dialog is shown.
    var pendingLowZoom by remember { mutableStateOf<Int?>(null) }

    if (pendingLowZoom != null) {
        // The state is copied to a local so the confirm callback uses the value captured when the
        // dialog was composed.
        val target = pendingLowZoom ?: 0
        RemoteAlertDialog(
            title = tr("80 % Zoom kann knapp werden?"),
            body = { LocalizedText(tr("Falls die Anzeige unsauber wird, kannst du den Zoom über Einstellungen → Schriftgröße wieder erhöhen.")) },
            primary = RemoteDialogAction(tr("Prüfen und weiter")) {
                // The accepted flag is set before applying the zoom, so later taps on 80 % skip
                // the dialog. Clearing pendingLowZoom closes the dialog.
                lowZoomAccepted = true
                pendingLowZoom = null
                vm.setZoom(target)
                // requestFocus throws if the requester is not attached to a composed node.
                // runCatching drops that failure instead of crashing the callback.
                runCatching { zoomFocus.requestFocus() }
            },
            secondary = RemoteDialogAction(tr("Zurück")) { pendingLowZoom = null },
            onDismiss = { pendingLowZoom = null },
            initialFocusLabel = tr("Prüfen und weiter"),
            modifier = Modifier.width(520.mpx),
        )
    }

    OwnTvSectionIcon(OwnTvIcon.DisplaySize, modifier = Modifier.align(Alignment.CenterHorizontally))
    Text(tr("Wie groß soll die Anzeige sein?"), color = stageAccent.onText, style = stageText(30, 800, 0, lineHeight = 36))
    Text(tr("Direkt auf einer echten 4K-Anzeige auswählen."), color = stageAccent.onTextVariant, style = stageText(18, 500, 36))
    // A null zoom means the view model has not delivered a value yet, so the else branch shows the
    // progress indicator.
    if (zoom != null) {
        val safeZoom = zoom ?: 100
        // Focus is requested only when the picker opens. The popup may not be composed yet at that
        // moment, so a failed request is ignored.
        TextButton(
            onClick = { pickIcon = !pickIcon; if (pickIcon) runCatching { tileFocus.requestFocus() } },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text("${tr("App-Symbol")}: ${appIcon.shortLabel}", style = stageText(15, 600, 0, maxLines = 1)) }
        DisplaySizePreview(
            zoom = safeZoom,
            appIcon = appIcon,
            modifier = Modifier
                .padding(horizontal = 56.mpx)
                .fillMaxWidth(),
        )
        if (pickIcon) {
            // Dismissing the popup or picking an icon both close it. A pick also saves the choice
            // through the view model.
            StagePopup(onDismiss = { pickIcon = false }) {
                AppIconPicker(
                    selected = appIcon,
                    onSelect = { icon -> vm.setAppIcon(icon); pickIcon = false },
                    focusRequester = tileFocus,
                )
            }
        }
        // Slider moves bypass the low-zoom confirmation and set any value directly.
        DisplaySizeSlider(
            zoom = safeZoom,
            onZoomChange = { z -> vm.setZoom(z) },
            focusRequester = zoomFocus,
            modifier = Modifier
                .padding(horizontal = 56.mpx)
                .fillMaxWidth(),
        )
        // One interaction source is shared by all three preset buttons, so their press and focus
        // interactions go to the same stream.
        val zoomInteraction = remember { MutableInteractionSource() }
        Row(Modifier.align(Alignment.CenterHorizontally)) {
            RemoteButton(
                tr("80 %"),
                onClick = {
                    if (safeZoom <= 80 || lowZoomAccepted) {
                        vm.setZoom(80)
                    } else {
                        pendingLowZoom = 80
                    }
                },
                requester = null,
                interaction = zoomInteraction,
                primary = safeZoom == 80,
                modifier = Modifier
                    .padding(end = 8.mpx)
                    .semantics {
                        // The selected semantics mirror the primary styling so screen readers
                        // announce the active preset.
                        this.contentDescription = tr("Anzeigegröße 80 Prozent") + "."
                        this.selected = safeZoom == 80
                    },
            )
            RemoteButton(
                "100 %",
                onClick = { vm.setZoom(100) },
                requester = null,
                interaction = zoomInteraction,
                primary = safeZoom == 100,
                modifier = Modifier
                    .padding(end = 8.mpx)
                    .semantics {
                        this.contentDescription = tr("Anzeigegröße 100 Prozent") + "."
                        this.selected = safeZoom == 100
                    },
            )
            RemoteButton(
                "120 %",
                onClick = { vm.setZoom(120) },
                requester = null,
                interaction = zoomInteraction,
                primary = safeZoom == 120,
                modifier = Modifier.semantics {
                    this.contentDescription = tr("Anzeigegröße 120 Prozent") + "."
                    this.selected = safeZoom == 120
                },
            )
        }
    } else {
        // This runs only while zoom is still null.
        remoteProgressIndicator(strokeWidth = 3.mpx)
    }
}

/**
 * Shows at most five icon marks and outlines the chosen one with the accent colour.
 */
@Composable
private fun AppIconSwatches(icons: List<AppIcon>, chosen: AppIcon) {
    val accent = stageAccent
    // The chosen icon is appended after the first five and then cut by take(5). So it appears only
    // if it is already among the first five or the list is shorter. Example: seven icons with the
    // chosen one seventh give the first five, without it.
    val shown = icons.take(5).plus(chosen).distinct().take(5)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        shown.forEach { icon ->
            Box(
                modifier = Modifier
                    .size(34.mpx)
                    .then(
                        if (icon == chosen) {
                            Modifier.border(2.mpx, accent.accent, RoundedCornerShape(9.mpx))
                        } else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                BrandMark(icon, 30.mpx, Modifier, false)
            }
        }
        // Count of icons that did not fit into the swatch row.
        if (icons.size > shown.size) {
            Text(
                "+${localizedInteger(icons.size - shown.size, false)}",
                color = StageColors.muted,
                style = stageText(17, 700),
            )
        }
    }
}
