/*
 * Shows the playlists as a focusable popup menu and, once composed, moves focus to the active
 * playlist's row. Selection is reported through onSelect followed by onDismiss, so the caller
 * applies the choice and closes the menu in one step.
 */
package tv.own.owntv.features.shell.components

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import tv.own.owntv.core.database.entity.PlaylistEntity
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageMenu
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.theme.mpx

/**
 * The rail's playlist menu: one row per playlist (by its name in [names]), the active one marked,
 * opened under the playlist pill at [anchorBounds] (centred without it). Picking a row calls
 * [onSelect] and closes the menu; Back calls [onDismiss].
 */
@Composable
fun StagePlaylistMenu(
    playlists: List<PlaylistEntity>,
    activePlaylistId: Long,
    label: String,
    anchorBounds: Rect?,
    onSelect: (PlaylistEntity) -> Unit,
    onDismiss: () -> Unit,
    names: Map<Long, String> = emptyMap(),
) {
    // Only the active playlist's row is attached to this requester, so at most one row holds it.
    val activeFocus = remember { FocusRequester() }
    // With an anchor, the popup's top-left corner is offset to the anchor's left and bottom edges,
    // truncated to whole pixels, so the menu drops down from the pill.
    Popup(
        alignment = if (anchorBounds == null) Alignment.Center else Alignment.TopStart,
        offset = anchorBounds?.let { IntOffset(it.left.toInt(), it.bottom.toInt()) } ?: IntOffset.Zero,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        StageMenu(Modifier.width(420.mpx)) {
            playlists.forEach { playlist ->
                val active = playlist.id == activePlaylistId
                // A missing or empty name falls back to label, so every playlist still shows a
                // titled row.
                StageMenuItem(
                    title = names[playlist.id]?.takeIf { it.isNotEmpty() } ?: label,
                    onClick = {
                        onSelect(playlist)
                        onDismiss()
                    },
                    modifier = if (active) Modifier.focusRequester(activeFocus) else Modifier,
                    icon = OwnTVIcon.PLAYLIST,
                    isSelected = active,
                    selectedLabel = if (active) "✓" else null,
                )
            }
        }
    }
    // runCatching absorbs the failure thrown when no row holds the requester, as when
    // activePlaylistId matches none of the playlists.
    LaunchedEffect(Unit) { runCatching { activeFocus.requestFocus() } }
}
