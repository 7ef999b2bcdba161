/*
 * Building blocks shared by the dialogs and the storage browser of this package: a centred panel
 * over a scrim, a focusable button and a focusable list row in the stage look.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** A popup with a scrim over the screen and a titled panel of [width] in its centre. */
@Composable
internal fun PopupPanel(
    title: String,
    onDismiss: () -> Unit,
    width: Dp = 720.mpx,
    content: @Composable ColumnScope.() -> Unit,
) {
    OwnTVPopup(onDismiss, focusable = true) {
        Box(Modifier.fillMaxSize().background(StageColors.scrim), contentAlignment = Alignment.Center) {
            Column(
                Modifier
                    .width(width)
                    .background(StageColors.wash, RoundedCornerShape(StageRadii.sheet))
                    .padding(40.mpx),
                verticalArrangement = Arrangement.spacedBy(16.mpx),
            ) {
                Text(title, color = StageColors.text, style = stageText(30, 700))
                Spacer(Modifier.height(8.mpx))
                content()
            }
        }
    }
}

/** A full-width button; the accent fill shows where focus is. */
@Composable
internal fun PopupButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    var focused by remember { mutableStateOf(false) }
    val accent = stageAccent
    Box(
        modifier
            .fillMaxWidth()
            .height(76.mpx)
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) accent.accent else StageColors.controlFill, RoundedCornerShape(38.mpx))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = when {
                focused -> accent.onAccent
                enabled -> StageColors.text
                else -> StageColors.faint
            },
            style = stageText(20, 600),
        )
    }
}

/** A list row with a glyph and one line of text. */
@Composable
internal fun PopupRow(
    icon: OwnTVIcon,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val accent = stageAccent
    val color = if (focused) accent.onAccent else StageColors.itemText
    Row(
        modifier
            .fillMaxWidth()
            .height(72.mpx)
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) accent.accent else Color.Transparent, RoundedCornerShape(18.mpx))
            .clickable(onClick = onClick)
            .padding(horizontal = 22.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OwnTVIcon(icon, color, Modifier.size(30.mpx))
        Spacer(Modifier.width(18.mpx))
        Text(label, color = color, style = stageText(20, 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Moves focus to [requester] after the first frame, once the popup window has laid it out. */
@Composable
internal fun FocusOnShow(requester: FocusRequester, key: Any? = Unit) {
    LaunchedEffect(key) {
        withFrameNanos { }
        runCatching { requester.requestFocus() }
    }
}
