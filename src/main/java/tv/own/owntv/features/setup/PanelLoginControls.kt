/*
 * Login-panel controls for a TV stage UI: a button and a single-line text field, both drawn on
 * StageSurface. The field works in two steps. The outer surface row holds D-pad focus, and
 * clicking it sets `editing`. A LaunchedEffect then moves focus into the inner BasicTextField,
 * shows the keyboard and scrolls the field into view. Done, Back or losing focus calls
 * stopEditing, which hides the keyboard and returns focus to the row. Because the editor can only
 * take focus while editing, D-pad navigation skips past it.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.ui.components.LocalTvImeWatcher
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * These getters read composition-scoped theme values, so they can only be used inside composition
 * and are re-evaluated on every read.
 */
private val loginBorder: Color @Composable get() = stageAccent.accent.copy(alpha = .30f)

private val loginFocus: Color @Composable get() = stageAccent.focus

private val loginText: Color @Composable get() = StageColors.text

private val loginPlaceholder: Color @Composable get() = StageColors.muted

@Composable
fun PanelLoginButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    centered: Boolean = false,
    selected: Boolean = false,
) {
    // The same shape is used for the fill and the border, so both match the 26 radius passed to
    // StageSurface.
    val shape = RoundedCornerShape(26.mpx)
    StageSurface(
        onClick = onClick,
        radius = 26.mpx,
        modifier = modifier.height(116.mpx),
        focusStyle = if (centered) {
            StageFocus.PRIMARY
        } else {
            StageFocus.FX
        },
        enabled = enabled,
        selected = selected,
    ) { focused ->
        Box(
            Modifier.fillMaxSize()
                .then(
                    if (centered && enabled && focused) {
                        // Only a button that is centered, enabled and focused gets the solid
                        // accent fill; every other state uses the glass background.
                        Modifier.background(
                            stageAccent.accent,
                            shape,
                        )
                    } else {
                        Modifier.stageGlass(
                            26.mpx,
                        )
                    },
                )
                .border(
                    if (focused && centered) 5.mpx else if (focused) 2.mpx else 1.mpx,
                    if (focused) loginFocus else loginBorder,
                    shape,
                )
                .padding(horizontal = 34.mpx),
            contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart,
        ) {
            // The weight steps up by state: 500 for plain buttons, 600 for centered ones and 800
            // for a focused centered one, which also gets the thicker 5 border.
            Text(
                text = text,
                style = stageText(
                    34,
                    if (centered && focused) 800 else if (centered) 600 else 500,
                ),
                color = when {
                    // This uses the same three conditions as the accent fill above, so onAccent
                    // text only ever sits on the accent background; disabled buttons fall through
                    // to the muted placeholder colour.
                    centered && enabled && focused -> stageAccent.onAccent
                    enabled -> loginText
                    else -> loginPlaceholder
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun PanelLoginField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    password: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // `editing` is the mode switch for the whole field. `revealed` is never reset by stopEditing,
    // so a revealed password stays visible across edits.
    val editing = remember { mutableStateOf(false) }
    val revealed = remember { mutableStateOf(false) }
    // There are two requesters: rowFocus targets the surface used for navigation, and editorFocus
    // targets the text field used for typing.
    val rowFocus = remember { FocusRequester() }
    val editorFocus = remember { FocusRequester() }
    val bringIntoView = remember {
        BringIntoViewRequester()
    }
    val keyboard = LocalSoftwareKeyboardController.current
    val imeWatcher = LocalTvImeWatcher.current
    fun stopEditing(refocus: Boolean = true) {
        // The guard makes repeated triggers harmless. Done calls stopEditing, which moves focus to
        // the row; the editor's focus loss then calls stopEditing again and returns here.
        if (!editing.value) {
            return
        }
        editing.value = false
        keyboard?.hide()
        // requestFocus can throw if the requester is not attached to a node, so a failure here is
        // ignored and leaves focus where it was.
        if (refocus) runCatching {
            rowFocus.requestFocus()
        }
    }
    // The effect is keyed on `editing`, so each change cancels the running block and starts the
    // matching branch.
    LaunchedEffect(editing.value) {
        if (editing.value) {
            imeWatcher?.onImeRequested()
            runCatching {
                // This only succeeds because canFocus now reads `editing` as true.
                editorFocus.requestFocus()
            }
            keyboard?.show()
            // If editing flips back to false within these 120 ms, the effect is cancelled and the
            // bring-into-view request never runs.
            delay(120)
            runCatching {
                bringIntoView.bringIntoView()
            }
        } else {
            // `editing` starts false, so this branch also runs on first composition and reports a
            // dismissal for every field shown.
            imeWatcher?.onImeDismissed()
        }
    }
    // Clicking the row only enters edit mode; `selected` mirrors `editing`, so the surface shows
    // its selected state while typing.
    StageSurface(
        onClick = {
            editing.value = true
        },
        radius = 26.mpx,
        modifier = modifier.fillMaxWidth().height(116.mpx)
            .focusRequester(rowFocus)
            .onPreviewKeyEvent {
                // Right toggles password visibility while the field is not being edited
                if (!password || editing.value || it.key != Key.DirectionRight) {
                    false
                } else {
                    // The toggle fires on KeyDown only, but both KeyDown and KeyUp are consumed.
                    // Right therefore never moves focus off a password row while it is not being
                    // edited.
                    if (it.type == KeyEventType.KeyDown) {
                        revealed.value = !revealed.value
                    }
                    true
                }
            },
        focusStyle = StageFocus.FX,
        enabled = enabled,
        selected = editing.value,
    ) { focused ->
        Row(
            Modifier.fillMaxSize()
                .stageGlass(
                    26.mpx,
                )
                .border(
                    if (focused || editing.value) 2.mpx else 1.mpx,
                    if (focused || editing.value) loginFocus else loginBorder,
                    RoundedCornerShape(26.mpx),
                )
                .padding(horizontal = 34.mpx),
            horizontalArrangement = Arrangement.spacedBy(16.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f).semantics {
                    // The label doubles as the content description, because the placeholder that
                    // shows it disappears once the value is not empty.
                    contentDescription = label
                }
                    .bringIntoViewRequester(
                        bringIntoView,
                    )
                    .focusRequester(editorFocus)
                    .focusProperties {
                        // While not editing, the editor cannot be focused, so arrow keys move
                        // between rows instead of into the text.
                        canFocus = editing.value
                    }
                    .onFocusChanged {
                        // Any focus loss during editing, such as the user navigating away, leaves
                        // edit mode the same way Done does, but leaves focus where it went.
                        if (editing.value && !it.isFocused) {
                            stopEditing(refocus = false)
                        }
                    }
                    .onPreviewKeyEvent {
                        if (it.key != Key.Back) {
                            false
                        } else {
                            // Back is consumed on both key events so that default back handling
                            // never sees it. Editing ends on KeyUp, which keeps focus on this row
                            // instead of closing the screen.
                            if (it.type == KeyEventType.KeyUp) {
                                stopEditing()
                            }
                            true
                        }
                    },
                enabled = enabled,
                textStyle = stageText(34, 500).copy(
                    color = loginText,
                ),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        stopEditing()
                    },
                ),
                singleLine = true,
                visualTransformation = if (password && !revealed.value) {
                    // Characters are masked only for a password field that has not been toggled
                    // with Right.
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                cursorBrush = SolidColor(loginFocus),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The label doubles as a placeholder only while the value is empty. It is
                        // drawn before `inner` so the cursor and text sit on top of it.
                        if (value.isEmpty()) {
                            Text(
                                label,
                                style = stageText(34, 500),
                                color = loginPlaceholder,
                            )
                        }
                        inner()
                    }
                },
            )
            // The Show/Hide hint appears under the same conditions in which Right toggles
            // visibility: a password field whose row is focused but not being edited.
            if (password && focused && !editing.value) {
                Text(
                    if (revealed.value) {
                        stringResource(R.string.common_hide)
                    } else {
                        stringResource(R.string.common_show)
                    },
                    style = stageText(21, 600),
                    color = loginPlaceholder,
                )
            }
        }
    }
}
