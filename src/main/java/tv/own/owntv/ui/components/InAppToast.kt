/*
 * A short message shown over the screen for a few seconds. Screens keep an InAppToastState, call
 * show() from any click handler or coroutine, and host one InAppToast(state) that draws the
 * current message and hides it when its time is up.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** The message an [InAppToast] shows; a new [show] replaces the current one and restarts its time. */
class InAppToastState {
    internal var message by mutableStateOf<String?>(null)
        private set
    internal var durationMs = DEFAULT_TOAST_MS
        private set

    // Bumped by every show(), so showing the same text again restarts the timer.
    internal var shown by mutableIntStateOf(0)
        private set

    fun show(message: String, durationMs: Long = DEFAULT_TOAST_MS) {
        this.message = message
        this.durationMs = durationMs
        shown++
    }

    internal fun hide() {
        message = null
    }
}

private const val DEFAULT_TOAST_MS = 3_000L

@Composable
fun rememberInAppToast(): InAppToastState = remember { InAppToastState() }

/** Draws the state's message near the bottom edge, above everything and without taking focus. */
@Composable
fun InAppToast(state: InAppToastState) {
    LaunchedEffect(state, state.shown) {
        if (state.message != null) {
            delay(state.durationMs)
            state.hide()
        }
    }
    val message = state.message ?: return
    Popup(alignment = Alignment.BottomCenter, properties = PopupProperties(focusable = false)) {
        Text(
            message,
            color = StageColors.text,
            style = stageText(17, 500),
            modifier = Modifier
                .padding(bottom = 56.mpx)
                .widthIn(max = 900.mpx)
                .stageGlass(18.mpx)
                .padding(horizontal = 28.mpx, vertical = 16.mpx),
        )
    }
}
