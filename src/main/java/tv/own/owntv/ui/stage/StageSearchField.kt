/*
 * A search box for the remote. At rest it is a focusable row that arrows pass over; OK opens it
 * for typing (focus goes into the text field), and Done, Back or moving focus away closes it
 * again, returning focus to the row. The caller hears both changes through onEditingChange.
 */
package tv.own.owntv.ui.stage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

@Composable
fun StageSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    height: Dp = 52.mpx,
    horizontalPadding: Dp = 18.mpx,
    cornerRadius: Dp = 18.mpx,
    onEditingChange: (Boolean) -> Unit = {},
) {
    var editing by remember { mutableStateOf(false) }
    val rowFocus = remember { FocusRequester() }
    val editorFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val accent = stageAccent

    fun stopEditing() {
        if (!editing) return
        editing = false
        keyboard?.hide()
        onEditingChange(false)
        runCatching { rowFocus.requestFocus() }
    }

    LaunchedEffect(editing) {
        if (editing) {
            runCatching { editorFocus.requestFocus() }
            keyboard?.show()
        }
    }

    StageSurface(
        onClick = {
            if (!editing) {
                editing = true
                onEditingChange(true)
            }
        },
        radius = cornerRadius,
        modifier = modifier.height(height).focusRequester(rowFocus),
        focusStyle = StageFocus.FX,
        contentModifier = Modifier.stageGlass(cornerRadius),
        selected = editing,
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding)
                .focusRequester(editorFocus)
                // At rest the editor cannot take focus, so the arrows move between rows.
                .focusProperties { canFocus = editing }
                .onFocusChanged { if (editing && !it.isFocused) stopEditing() }
                .onPreviewKeyEvent {
                    // Back ends the edit (on key-up, so the screen never sees it) instead of
                    // leaving the page.
                    if (it.key != Key.Back) return@onPreviewKeyEvent false
                    if (it.type == KeyEventType.KeyUp) stopEditing()
                    true
                },
            // At rest the field also ignores taps, which then reach the surface and open it.
            enabled = editing,
            textStyle = stageText(18, 600).copy(color = StageColors.text),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { stopEditing() }, onDone = { stopEditing() }),
            singleLine = true,
            cursorBrush = SolidColor(accent.focus),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) {
                        Text(
                            placeholder,
                            color = StageColors.muted,
                            style = stageText(18, 500),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    inner()
                }
            },
        )
    }
}
