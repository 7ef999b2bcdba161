/*
 * Building blocks for the setup wizard's forms. ZoomRow and MotionStyleRow hand their label and
 * value text to the private StepRow, whose − and + pills call the caller's onStep with -1 and +1,
 * so the caller decides what one step means. MotionStyleRow reads the motion level itself from the
 * SettingsRepository that Koin injects, so it redraws when the level changes without the caller
 * passing it in. The other rows only show what they are given and report a choice through their
 * callbacks. All sizes are in mpx units.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** Gaps between form parts. */
object Spacing {
    /**
     * Getters rather than stored values, so each read runs 8.mpx and 16.mpx anew instead of
     * keeping a value fixed when Spacing is first used.
     */
    val Small: Dp get() = 8.mpx
    val Medium: Dp get() = 16.mpx
}

/** A value with − and + steps, which call [onStep] with -1 and +1. */
@Composable
fun ZoomRow(label: String, value: Int, onStep: (Int) -> Unit, suffix: String, help: String) {
    // Value and suffix are joined with no space, so 105 with the suffix "%" shows as "105%".
    StepRow(label, help, "$value$suffix", onStep)
}

/** The motion level (off, reduced, full), stepped by [onStep]. */
@Composable
fun MotionStyleRow(onStep: (Int) -> Unit) {
    // collectAsStateWithLifecycle makes the row recompose whenever the stored level changes, for
    // example after a step through DisplaySizeViewModel.cycleMotionStyle.
    val level by koinInject<SettingsRepository>().animationLevel.collectAsStateWithLifecycle()
    // The when is used as a value and covers all three levels with no else branch, so it must stay
    // exhaustive: a level added to AnimationLevel has to get its own string here.
    val text = stringResource(
        when (level) {
            AnimationLevel.OFF -> R.string.settings_motion_off
            AnimationLevel.REDUCED -> R.string.settings_motion_reduced
            AnimationLevel.FULL -> R.string.settings_motion_full
        },
    )
    StepRow(stringResource(R.string.settings_motion), null, text, onStep)
}

/**
 * Lays out a label and optional help line, then −, the value and +, and turns each pill into one
 * call of onStep with -1 or +1.
 */
@Composable
private fun StepRow(label: String, help: String?, value: String, onStep: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the pills and value leave over, which
        // keeps the controls at the right edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = StageColors.text, style = stageText(19, 700))
            // The help line appears only when help is not null; MotionStyleRow passes null.
            if (help != null) Text(help, color = StageColors.muted, style = stageText(15, 500))
        }
        StagePill("−", { onStep(-1) })
        // A fixed 120 mpx width keeps both pills in place as the value's length changes, for
        // example from "95%" to "100%".
        Text(value, Modifier.width(120.mpx), color = StageColors.text, style = stageText(20, 800), textAlign = TextAlign.Center)
        StagePill("+", { onStep(1) })
    }
}

/** A row with a label and its current [value]; OK calls [onActivate]. */
@Composable
fun SettingsRow(label: String, value: String, onActivate: () -> Unit, valueWidth: Dp) {
    // The whole row is the click target and passes OK straight to onActivate.
    StageRow(onActivate, 72.mpx, Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f).padding(start = 20.mpx), color = StageColors.text, style = stageText(19, 700))
        // Values are end-aligned in a width the caller chooses, so rows given the same valueWidth
        // line their values up in one column.
        Text(value, Modifier.width(valueWidth).padding(end = 20.mpx), color = StageColors.muted, style = stageText(18, 600), textAlign = TextAlign.End)
    }
}

/** App icon tiles; the [selected] one is marked. */
@Composable
fun IconGrid(modifier: Modifier, options: List<AppIcon>, selected: AppIcon, onSelect: (AppIcon) -> Unit) {
    // One tile for each option, in list order. A tile is marked when it equals selected, so a
    // selected icon missing from options marks none.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
        options.forEach { icon ->
            StageSurface(
                onClick = { onSelect(icon) },
                radius = 18.mpx,
                selected = icon == selected,
                contentAlignment = Alignment.Center,
            ) {
                // Tiles show the icon's displayName as text, not a picture.
                Text(icon.displayName, Modifier.padding(horizontal = 24.mpx, vertical = 18.mpx), style = stageText(18, 700))
            }
        }
    }
}

/** Built-in avatars 0–9; the chosen one is ringed. */
@Composable
fun AvatarPicker(selectedId: Int, onSelected: (Int) -> Unit, modifier: Modifier) {
    // The avatar ids are fixed at 0 to 9. A selectedId outside that range rings no avatar.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.mpx)) {
        (0..9).forEach { id ->
            StageSurface(onClick = { onSelected(id) }, radius = 30.mpx, selected = id == selectedId) {
                // The chosen avatar is marked twice: the surface is selected, and a 3 mpx accent
                // ring is drawn around its circle.
                OwnTVAvatar(
                    id,
                    Modifier.size(56.mpx).then(
                        if (id == selectedId) Modifier.border(3.mpx, stageAccent.accent, CircleShape) else Modifier,
                    ),
                )
            }
        }
    }
}

/** One fact of an import result. */
@Composable
fun ImportResultRow(icon: OwnTVIcon, text: String) {
    // The icon is always drawn muted at 24 mpx, with the text in the normal text colour beside it.
    Row(horizontalArrangement = Arrangement.spacedBy(14.mpx), verticalAlignment = Alignment.CenterVertically) {
        OwnTVIcon(icon, StageColors.muted, Modifier.size(24.mpx))
        Text(text, color = StageColors.text, style = stageText(18, 600))
    }
}
