/*
 * Builds the two row kinds of the settings pages. StageSettingRow draws an icon, a title, an
 * optional subtitle and a right-hand value picked by the sealed SettingValue. It hands OK and
 * long-press to StageRow and, only when onStep is given, catches Left/Right before focus moves and
 * calls onStep with -1 or +1. StageFieldRow sets an icon beside a single-line OutlinedTextField
 * whose masking and keyboard follow isPassword, and joins the SettingHelp title and body into the
 * field's content description. Neither composable holds state; the caller owns every value and
 * callback.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** What a settings row shows on its right. */
sealed class SettingValue {
    /** A value changed with Left/Right. */
    class Stepper(val text: String) : SettingValue()

    /**
     * Two states shown as ON in the accent colour or OFF in the muted one; the row never flips it
     * itself, the caller's onClick does.
     */
    class Switch(val on: Boolean) : SettingValue()

    /** The row opens something; [text] is the current choice, if any. */
    class Opens(val text: String?) : SettingValue()

    /**
     * Any composable, placed as given in the trailing slot, inside its 20 mpx padding and vertical
     * centring.
     */
    class Custom(val content: @Composable () -> Unit) : SettingValue()
}

/** The title and explanation read out for a field. */
class SettingHelp(val title: String, val body: String)

/**
 * A settings row: [icon], [title] and [subtitle] on the left, [value] on the right. OK runs
 * [onClick]; Left/Right run [onStep] with -1/+1 when given; holding OK runs [onLongClick].
 */
@Composable
fun StageSettingRow(
    icon: OwnTVIcon,
    title: String,
    subtitle: String? = null,
    value: SettingValue? = null,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    onStep: ((Int) -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) {
    // The key handler is built only when onStep exists, so rows without steps let Left/Right move
    // focus as usual; onPreviewKeyEvent sees the key before the focus system does.
    val steps = if (onStep == null) Modifier else Modifier.onPreviewKeyEvent { event ->
        val dir = when (event.key) {
            // Any other key maps to 0, which the handler reports as unhandled.
            Key.DirectionLeft -> -1
            Key.DirectionRight -> 1
            else -> 0
        }
        // Only KeyDown calls onStep, so a press steps once rather than once for its down and again
        // for its up.
        if (dir != 0 && event.type == KeyEventType.KeyDown) onStep(dir)
        // Returning true for both the KeyDown and the KeyUp of Left/Right consumes them, so focus
        // never leaves a stepper row sideways.
        dir != 0
    }
    // The steps modifier is chained after fillMaxWidth onto the caller's modifier; the slot's
    // focused flag switches the icon between the text and muted colours.
    StageRow(onClick, 84.mpx, modifier.fillMaxWidth().then(steps), onLongClick = onLongClick) { focused ->
        OwnTVIcon(icon, if (focused) StageColors.text else StageColors.muted, Modifier.padding(horizontal = 20.mpx).size(26.mpx))
        // weight(1f) gives the text column all the width left by the icon and the value, which
        // pushes the value to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = StageColors.text, style = stageText(19, 700), maxLines = 1)
            // Null, empty and whitespace-only subtitles are all skipped, so "  " draws no second
            // line.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = StageColors.muted, style = stageText(15, 500), maxLines = 2)
            }
        }
        Row(Modifier.padding(horizontal = 20.mpx), verticalAlignment = Alignment.CenterVertically) {
            // Covers every subclass plus null; an Opens with null text draws only " ›".
            when (value) {
                is SettingValue.Stepper -> Text("‹ ${value.text} ›", color = StageColors.text, style = stageText(18, 700))
                is SettingValue.Switch -> Text(
                    if (value.on) "ON" else "OFF",
                    color = if (value.on) stageAccent.accent else StageColors.muted,
                    style = stageText(16, 800),
                )
                is SettingValue.Opens -> Text("${value.text.orEmpty()} ›", color = StageColors.muted, style = stageText(18, 600))
                is SettingValue.Custom -> value.content()
                // With no value the trailing Row is empty but still keeps its 20 mpx horizontal
                // padding.
                null -> Unit
            }
        }
    }
}

/** A labelled text field row; [help] is its spoken description. */
@Composable
fun StageFieldRow(
    icon: OwnTVIcon,
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    help: SettingHelp,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // heightIn(min) lets the row grow past 84 mpx when the field with its label is taller.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 84.mpx),
        horizontalArrangement = Arrangement.spacedBy(16.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon stays muted, since this row follows no focus state.
        OwnTVIcon(icon, StageColors.muted, Modifier.padding(start = 20.mpx).size(26.mpx))
        // The keyboard turns to Password only when isPassword is set and the caller left the
        // default Text, so an explicit type is kept; the description is trimmed, so title "Server"
        // with an empty body reads "Server".
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text(label) },
            placeholder = placeholder?.let { { Text(it) } },
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (isPassword && keyboardType == KeyboardType.Text) KeyboardType.Password else keyboardType),
            modifier = modifier.weight(1f).semantics { contentDescription = "${help.title} ${help.body}".trim() },
        )
    }
}
