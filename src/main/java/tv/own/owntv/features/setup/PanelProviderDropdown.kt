/*
 * Shows a full-width trigger button for choosing a panel server and, while the parent's expanded
 * flag is set, a focusable popup list of the servers beneath it. The parent owns both the expanded
 * state and the selection: the trigger only asks to open, and a row reports its server and then
 * asks to close. The trigger's measured size sets the popup's width. Focus moves to the selected
 * row when the popup opens and returns to the trigger when it closes.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent

/**
 * Panel server picker. The trigger button opens a popup list as wide as the button, with its
 * height capped at 420 mpx or the screen height minus a margin, whichever is smaller.
 */
@Composable
fun PanelProviderDropdown(
    label: String,
    servers: List<PanelServer>,
    selectedId: Int?,
    enabled: Boolean,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelected: (PanelServer) -> Unit,
) {
    // Measured size of the trigger in pixels; it stays zero until the first layout pass, and the
    // popup waits for it.
    var anchorSize by remember { mutableStateOf(IntSize.Zero) }
    // Lets dismiss() give focus back to the trigger once the popup closes.
    val anchorFocus = remember { FocusRequester() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { anchorSize = it },
        contentAlignment = Alignment.TopStart,
    ) {
        // Clicking only asks the parent to expand; with an empty server list the button is
        // disabled.
        PanelLoginButton(
            text = label,
            onClick = { onExpandedChange(true) },
            enabled = enabled && servers.isNotEmpty(),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(anchorFocus),
        )

        // The parent's flag alone does not open the popup, which also needs enabled input, at
        // least one server and a measured trigger width.
        if (expanded && enabled && servers.isNotEmpty() && anchorSize.width > 0) {
            // indexOfFirst gives -1 when selectedId is null or matches no server; for example, id
            // 7 missing from the list becomes index 0, so the first row gets focus.
            val selectedIndex = servers.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
            // The initial index is used only when this state is created, and the state is created
            // again each time the popup re-enters composition.
            val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
            val selectedFocus = remember { FocusRequester() }
            val density = LocalDensity.current
            // Converts pixels to dp; a 900 px trigger at density 2.0 gives a 450.dp popup.
            val popupWidth = with(density) { anchorSize.width.toDp() }
            // The screen-based bound is floored at 1.dp so the cap is never zero or negative on
            // very short screens.
            val maxHeight = minOf(
                420.mpx,
                maxOf((LocalConfiguration.current.screenHeightDp - 32).dp, 1.dp),
            )

            // Shared by back press, outside click and row selection; runCatching drops any failure
            // from requestFocus.
            fun dismiss() {
                onExpandedChange(false)
                runCatching { anchorFocus.requestFocus() }
            }

            Popup(
                popupPositionProvider = ProviderDropdownPosition,
                onDismissRequest = ::dismiss,
                properties = PopupProperties(
                    focusable = true,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                ),
            ) {
                LazyColumn(
                    modifier = Modifier
                        .width(popupWidth)
                        .heightIn(max = maxHeight)
                        .clip(RoundedCornerShape(18.mpx))
                        .stageGlass(18.mpx, true)
                        .border(
                            1.mpx,
                            stageAccent.accent.copy(alpha = 0.30f),
                            RoundedCornerShape(18.mpx),
                        ),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 4.mpx),
                ) {
                    // Server ids are list keys, so they must be unique within the list.
                    itemsIndexed(
                        servers,
                        key = { _, server -> server.id },
                    ) { index, server ->
                        val isSelected = server.id == selectedId
                        // The focus requester goes on the row at selectedIndex, but the highlight
                        // goes only to a true match, so a fallback row gets focus without looking
                        // selected.
                        PanelLoginButton(
                            text = server.name,
                            onClick = {
                                onSelected(server)
                                dismiss()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (index == selectedIndex) Modifier.focusRequester(selectedFocus) else Modifier),
                            selected = isSelected,
                        )
                    }
                }

                // Runs once per opening, after the first composition; the initial scroll puts the
                // target row in view so that its requester is attached.
                LaunchedEffect(Unit) { runCatching { selectedFocus.requestFocus() } }
            }
        }
    }
}
