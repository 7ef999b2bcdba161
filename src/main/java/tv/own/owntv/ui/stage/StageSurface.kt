/*
 * The focusable building blocks of the stage. StageSurface is the one clickable shape every
 * control is made of: it tracks its own focus, draws the focus look chosen by StageFocus, and hands
 * the focused flag to its content. Rows, buttons and pills are surfaces with a fixed layout inside.
 */
package tv.own.owntv.ui.stage

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** How a surface shows focus. */
enum class StageFocus {
    /** Filled with the accent; content turns to the accent's on-colour. */
    PRIMARY,

    /** A light lift: a faint ink fill and a small zoom; content keeps its colours. */
    FX,

    /** Artwork: a larger zoom and a focus ring over the picture. */
    POSTER,
}

/**
 * A focusable, clickable shape of corner [radius]. [contentModifier] paints under the content
 * (for example a resting fill); the focus look goes over it. A [selected] surface looks focused
 * while focus is elsewhere (inside it, say). [content] gets the focused-or-selected flag, and
 * Text inside defaults to the matching colour.
 */
@Composable
fun StageSurface(
    onClick: () -> Unit,
    radius: Dp,
    modifier: Modifier = Modifier,
    focusStyle: StageFocus = StageFocus.PRIMARY,
    contentModifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    selected: Boolean = false,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    var hasFocus by remember { mutableStateOf(false) }
    val shown = (hasFocus || selected) && enabled
    val accent = stageAccent
    val shape = RoundedCornerShape(radius)
    val zoom by animateFloatAsState(
        when {
            !shown -> 1f
            focusStyle == StageFocus.POSTER -> 1.06f
            focusStyle == StageFocus.FX -> 1.02f
            else -> 1f
        },
        label = "stageSurfaceZoom",
    )
    val look = when {
        !shown -> Modifier
        focusStyle == StageFocus.PRIMARY -> Modifier.background(accent.accent, shape)
        focusStyle == StageFocus.FX -> Modifier.background(StageColors.ink.copy(alpha = 0.08f), shape)
        else -> Modifier
    }
    val ring = if (shown && focusStyle == StageFocus.POSTER) {
        Modifier.border(3.mpx, accent.focus, shape)
    } else {
        Modifier
    }
    val contentColor = when {
        !enabled -> StageColors.dim
        shown && focusStyle == StageFocus.PRIMARY -> accent.onAccent
        else -> StageColors.text
    }
    Box(
        modifier
            .onFocusChanged { hasFocus = it.isFocused }
            .graphicsLayer {
                scaleX = zoom
                scaleY = zoom
            }
            .clip(shape)
            .then(contentModifier)
            .then(look)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .then(ring),
        contentAlignment = contentAlignment,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content(shown)
        }
    }
}

/**
 * A list row of fixed [height]: a lightly lifted surface with a Row inside, content centred
 * vertically.
 */
@Composable
fun StageRow(
    onClick: () -> Unit,
    height: Dp,
    modifier: Modifier = Modifier,
    radius: Dp = 16.mpx,
    onLongClick: (() -> Unit)? = null,
    content: @Composable RowScope.(focused: Boolean) -> Unit,
) {
    StageSurface(
        onClick = onClick,
        radius = radius,
        modifier = modifier.height(height),
        focusStyle = StageFocus.FX,
        onLongClick = onLongClick,
    ) { focused ->
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            content(focused)
        }
    }
}

/** Label text for inside a surface; it takes the surface's content colour. */
@Composable
fun StageButtonText(text: String) {
    Text(text, style = stageText(17, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * A text button. A [primary] button rests on a soft accent fill, others on the control fill; both
 * fill with the accent on focus. [height] fixes the height; without it the button is at least
 * [minHeight] tall. [compact] trims the side padding.
 */
@Composable
fun StageButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    height: Dp = Dp.Unspecified,
    minHeight: Dp = 56.mpx,
    fontSize: Int = 19,
    compact: Boolean = false,
) {
    val radius = if (height != Dp.Unspecified) height / 2 else minHeight / 2
    val rest = if (primary) stageAccent.accent.copy(alpha = 0.22f) else StageColors.controlFill
    StageSurface(
        onClick = onClick,
        radius = radius,
        modifier = if (height != Dp.Unspecified) modifier.height(height) else modifier.heightIn(min = minHeight),
        contentModifier = Modifier.background(rest),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = if (compact) 18.mpx else 30.mpx),
            style = stageText(fontSize, 700),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A rounded action pill on glass, with an optional [trailing] glyph (a "next" chevron, say).
 */
@Composable
fun StagePill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trailing: OwnTVIcon? = null,
) {
    StageSurface(
        onClick = onClick,
        radius = 32.mpx,
        modifier = modifier.height(64.mpx),
        contentModifier = Modifier.stageGlass(32.mpx),
        enabled = enabled,
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier.padding(horizontal = 30.mpx),
            horizontalArrangement = Arrangement.spacedBy(10.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, style = stageText(20, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (trailing != null) {
                OwnTVIcon(trailing, LocalContentColor.current, Modifier.size(18.mpx))
            }
        }
    }
}

/** Colour for a secondary line inside a surface: on an accent fill, the on-colour faded. */
@Composable
internal fun secondaryColor(focused: Boolean): Color =
    if (focused) LocalContentColor.current.copy(alpha = 0.75f) else StageColors.muted
