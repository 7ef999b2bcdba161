/*
 * Defines two setup wizard steps as composables: a welcome screen with one forward action, and a
 * display step that edits zoom, font size, motion style and app icon through a
 * DisplaySizeViewModel. The display step reads the view model's flows as lifecycle-aware state. It
 * also keeps local state for a pending low zoom value, whether low zoom was accepted, and whether
 * the icon picker is open. Every zoom change goes through stepZoom, which either applies the value
 * or holds it for a confirmation dialog; the dialog and the icon popup both hand focus back
 * explicitly.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.mpx

@Composable
private fun WelcomeStep(onNext: () -> Unit) {
    // The welcome step has no back action and an empty content block, so only the title, subtitle
    // and the get-started action appear.
    WizardFrame(
        WizardStep.LANGUAGE,
        stringResource(R.string.setup_welcome_title),
        stringResource(R.string.setup_welcome_sub),
        null,
        WizardAction(stringResource(R.string.setup_get_started), onNext),
    ) {
    }
}

@Composable
private fun DisplaySizeStep(onNext: () -> Unit, onBack: () -> Unit) {
    val vm: DisplaySizeViewModel = koinViewModel()
    val zoom = vm.uiZoomPercent.collectAsStateWithLifecycle()
    val fontSize = vm.fontSizePercent.collectAsStateWithLifecycle()
    val appIcon = vm.appIcon.collectAsStateWithLifecycle()
    val zoomFocus = rememberFirstFocus()
    // Zoom levels below 85% need a one-time confirmation before they are applied.
    val lowZoomAccepted = remember { mutableStateOf(zoomPercent(zoom) < 85) }
    val pendingLowZoom = remember { mutableStateOf<Int?>(null) }
    val pickIcon = remember { mutableStateOf(false) }
    // If nextUiZoom turns 90 into 80 before any acceptance, 80 is parked in pendingLowZoom and the
    // zoom stays at 90 until the dialog is accepted.
    val stepZoom: (Int) -> Unit = { dir ->
        val target = vm.nextUiZoom(zoomPercent(zoom), dir)
        if (target < 85 && !lowZoomAccepted.value) {
            setPendingLowZoom(pendingLowZoom, target)
        } else {
            vm.setUiZoom(target)
        }
    }
    WizardFrame(
        WizardStep.DISPLAY,
        stringResource(R.string.setup_display_size_title),
        stringResource(R.string.setup_display_sub),
        WizardAction(stringResource(R.string.common_back), onBack),
        WizardAction(stringResource(R.string.setup_continue), onNext),
        extraActions = listOf(WizardAction(stringResource(R.string.settings_reset), { vm.reset() })),
    ) {
        // All the state holders are passed down so the content can read them and write pickIcon
        // without owning any state.
        DisplaySizeContent(zoomFocus, stepZoom, vm, fontSize, zoom, appIcon, pickIcon)
    }
    // The popup and its focus effect live inside this branch. LaunchedEffect(Unit) therefore runs
    // again each time the picker opens.
    if (isPickingIcon(pickIcon)) {
        val tileFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) {
            // The short wait comes before the focus request. runCatching absorbs the exception
            // requestFocus throws if the requester is not yet attached.
            delay(60)
            runCatching { tileFocus.requestFocus() }
        }
        StagePopup(
            onDismiss = { setPickingIcon(pickIcon, false) },
            title = stringResource(R.string.settings_app_icon),
            subtitle = null,
            width = 880.mpx,
        ) {
            DisplayIconContent(vm, tileFocus, appIcon, pickIcon)
        }
    }
    // The dialog is composed only while a target is pending. Clearing the pending value in either
    // callback removes it.
    pendingLowZoomValue(pendingLowZoom)?.let { target ->
        StageConfirm(
            stringResource(R.string.settings_low_zoom_warning_title),
            stringResource(R.string.settings_low_zoom_warning, 85, 85),
            stringResource(R.string.settings_low_zoom_accept),
            {
                // The flag is set before the zoom is applied, so later steps below 85 skip the
                // dialog for the rest of this composition.
                lowZoomAccepted.value = true
                vm.setUiZoom(target)
                setPendingLowZoom(pendingLowZoom, null)
                runCatching { zoomFocus.requestFocus() }
            },
            {
                // Cancelling leaves the zoom unchanged and only returns focus to the zoom rows.
                setPendingLowZoom(pendingLowZoom, null)
                runCatching { zoomFocus.requestFocus() }
            },
            destructive = true,
            icon = null,
        )
    }
}

/**
 * These helpers only read or write the given state holders. Callers must pass the same remembered
 * instances so the changes cause recomposition.
 */
private fun zoomPercent(zoom: State<Int>) = zoom.value
private fun pendingLowZoomValue(state: MutableState<Int?>) = state.value
private fun setPendingLowZoom(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun isPickingIcon(state: MutableState<Boolean>) = state.value
private fun setPickingIcon(state: MutableState<Boolean>, value: Boolean) { state.value = value }
@Composable
private fun ColumnScope.DisplaySizeContent(zoomFocus: FocusRequester, stepZoom: (Int) -> Unit, vm: DisplaySizeViewModel, fontSize: State<Int>, zoom: State<Int>, appIcon: State<AppIcon>, pickIcon: MutableState<Boolean>) {
    // zoomFocus is attached to the column that wraps the zoom, font and motion rows; the dialog
    // callbacks send focus back here.
    Column(Modifier.focusRequester(zoomFocus)) {
        ZoomRow(
            label = stringResource(R.string.settings_ui_zoom),
            value = zoomPercent(zoom),
            onStep = stepZoom,
            suffix = "%",
            help = stringResource(R.string.settings_ui_zoom_help),
        )
        Spacer(Modifier.height(18.mpx))
        // Failures from cycleFontSize are swallowed, so the shown value just stays as it was.
        ZoomRow(
            label = stringResource(R.string.settings_font_size),
            value = fontSize.value,
            onStep = { dir -> runCatching { vm.cycleFontSize(dir) } },
            suffix = "%",
            help = stringResource(R.string.settings_font_size_help),
        )
        Spacer(Modifier.height(18.mpx))
        MotionStyleRow(onStep = { dir -> vm.cycleMotionStyle(dir) })
    }
    Spacer(Modifier.height(18.mpx))
    // Activating this row only opens the picker popup. The icon itself changes through the grid.
    SettingsRow(
        label = stringResource(R.string.settings_app_icon),
        value = appIcon.value.displayName,
        onActivate = { setPickingIcon(pickIcon, true) },
        valueWidth = 420f.mpx,
    )
}
@Composable
private fun ColumnScope.DisplayIconContent(vm: DisplaySizeViewModel, tileFocus: FocusRequester, appIcon: State<AppIcon>, pickIcon: MutableState<Boolean>) {
    // Picking a tile both applies the icon and closes the popup, so each selection is a single
    // step.
    IconGrid(
        modifier = Modifier.focusRequester(tileFocus),
        options = vm.availableIcons,
        selected = appIcon.value,
        onSelect = { option ->
            vm.pickIcon(option)
            setPickingIcon(pickIcon, false)
        },
    )
}
