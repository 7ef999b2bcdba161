package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Lets the user set the name (and optionally the year) under which a title is looked up on TMDb,
 * prefilled with [title] and [year]. Search needs a non-blank name; Reset, offered when
 * [canReset], drops the stored name.
 */
@Composable
fun SetTmdbNameDialog(
    title: String,
    year: Int?,
    canReset: Boolean,
    onConfirm: (String, Int?) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    var name by rememberSaveable { mutableStateOf(title) }
    var yearText by rememberSaveable { mutableStateOf(year?.toString().orEmpty()) }
    val first = remember { FocusRequester() }
    StagePopup(onDismiss, title = stringResource(R.string.content_set_tmdb_name), width = 720.mpx) {
        Column(verticalArrangement = Arrangement.spacedBy(12.mpx)) {
            DialogField(name, { name = it }, stringResource(R.string.components_tmdb_name_hint), Modifier.focusRequester(first))
            DialogField(
                yearText,
                // Digits only, at most four.
                { typed -> if (typed.length <= 4 && typed.all(Char::isDigit)) yearText = typed },
                stringResource(R.string.components_tmdb_year_hint),
                keyboardType = KeyboardType.Number,
            )
            StageButton(
                stringResource(R.string.components_tmdb_search),
                { if (name.isNotBlank()) onConfirm(name.trim(), yearText.toIntOrNull()) },
                Modifier.fillMaxWidth(),
            )
            if (canReset) {
                StageButton(stringResource(R.string.settings_reset), onReset, Modifier.fillMaxWidth(), primary = false)
            }
            StageButton(stringResource(R.string.common_cancel), onDismiss, Modifier.fillMaxWidth(), primary = false)
        }
        LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    }
}

@Composable
private fun DialogField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    var focused by remember { mutableStateOf(false) }
    val accent = stageAccent
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = stageText(20, 500).copy(color = StageColors.text),
        cursorBrush = SolidColor(accent.accent),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused },
        decorationBox = { field ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(64.mpx)
                    .background(StageColors.controlFill, RoundedCornerShape(18.mpx))
                    .border(2.mpx, if (focused) accent.focus else Color.Transparent, RoundedCornerShape(18.mpx))
                    .padding(horizontal = 22.mpx),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (value.isEmpty()) Text(hint, color = StageColors.dim, style = stageText(20, 500))
                field()
            }
        },
    )
}
