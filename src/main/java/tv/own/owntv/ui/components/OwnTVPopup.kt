package tv.own.owntv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * A window above the screen, centred; the content draws its own scrim and panel. When [focusable],
 * it takes key input and Back calls [onDismiss].
 */
@Composable
fun OwnTVPopup(
    onDismiss: () -> Unit,
    focusable: Boolean,
    content: @Composable () -> Unit,
) {
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = focusable),
        content = content,
    )
}
