/*
 * The stage's list entries and tools: rail items, sheet items, toolbar tools, the segmented
 * switch and the poster card.
 */
package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * An entry of a side rail: [icon], [label] and an optional trailing [value], drawn in the warning
 * colour when [warn]. The [selected] entry (the page shown) carries the accent bar.
 */
@Composable
fun StageGroupItem(
    label: String,
    icon: OwnTVIcon,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    value: String? = null,
    warn: Boolean = false,
    selected: Boolean = false,
) {
    val accent = stageAccent
    StageSurface(
        onClick = onClick,
        radius = 18.mpx,
        modifier = modifier
            .fillMaxWidth()
            .height(64.mpx)
            .then(if (selected) Modifier.stageSelectedBar(accent.accent, 24.mpx) else Modifier),
        contentAlignment = Alignment.CenterStart,
    ) { focused ->
        Row(
            Modifier.padding(horizontal = 16.mpx),
            horizontalArrangement = Arrangement.spacedBy(16.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val tint = when {
                focused -> LocalContentColor.current
                selected -> accent.accent
                else -> StageColors.muted
            }
            OwnTVIcon(icon, tint, Modifier.size(23.mpx))
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = if (focused) LocalContentColor.current else StageColors.itemText,
                style = stageText(20, 700),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (value != null) {
                Text(
                    value,
                    color = when {
                        focused -> secondaryColor(true)
                        warn -> StageColors.warn
                        else -> StageColors.dim
                    },
                    style = stageText(17, 700),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * An entry of a picker sheet: optional [icon], a [label] of up to [maxLines] lines with an
 * optional [tags] row under it, an optional [count] and a [trailing] slot. The [selected] entry
 * is drawn in the accent. Both slots get the focused flag.
 */
@Composable
fun StageSheetItem(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: OwnTVIcon?,
    count: String?,
    selected: Boolean,
    onLongClick: (() -> Unit)?,
    maxLines: Int,
    tags: (@Composable (focused: Boolean) -> Unit)?,
    trailing: (@Composable (focused: Boolean) -> Unit)?,
) {
    val accent = stageAccent
    StageSurface(
        onClick = onClick,
        radius = 16.mpx,
        modifier = modifier.fillMaxWidth().heightIn(min = 56.mpx),
        onLongClick = onLongClick,
        contentAlignment = Alignment.CenterStart,
    ) { focused ->
        val tint = when {
            focused -> LocalContentColor.current
            selected -> accent.accent
            else -> null
        }
        Row(
            Modifier.padding(horizontal = 16.mpx, vertical = 9.mpx),
            horizontalArrangement = Arrangement.spacedBy(14.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) OwnTVIcon(icon, tint ?: StageColors.muted, Modifier.size(22.mpx))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.mpx)) {
                Text(
                    label,
                    color = tint ?: StageColors.itemText,
                    style = stageText(19, 600),
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
                if (tags != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.mpx)) { tags(focused) }
                }
            }
            if (count != null) {
                Text(count, color = if (focused) secondaryColor(true) else StageColors.dim, style = stageText(15, 700), maxLines = 1)
            }
            trailing?.invoke(focused)
        }
    }
}

/**
 * A toolbar tool on a control fill: [icon], an optional [label], an optional [value] (the current
 * setting) and an optional [trailingIcon] such as a drop-down chevron.
 */
@Composable
fun StageTool(
    label: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: OwnTVIcon? = null,
    value: String? = null,
    trailingIcon: OwnTVIcon? = null,
) {
    StageSurface(
        onClick = onClick,
        radius = 16.mpx,
        modifier = modifier.height(52.mpx),
        contentModifier = Modifier.background(StageColors.controlFill),
        contentAlignment = Alignment.Center,
    ) { focused ->
        Row(
            Modifier.padding(horizontal = 18.mpx),
            horizontalArrangement = Arrangement.spacedBy(10.mpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val color = LocalContentColor.current
            if (icon != null) OwnTVIcon(icon, color, Modifier.size(20.mpx))
            if (label != null) Text(label, style = stageText(17, 700), maxLines = 1)
            if (value != null) Text(value, color = secondaryColor(focused), style = stageText(17, 600), maxLines = 1)
            if (trailingIcon != null) OwnTVIcon(trailingIcon, color, Modifier.size(14.mpx))
        }
    }
}

/**
 * A segmented switch: one segment per option, each with its glyph from [icons]; the
 * [selectedIndex] segment is marked with the accent.
 */
@Composable
fun StageSegmented(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    icons: List<OwnTVIcon>,
) {
    val accent = stageAccent
    Row(
        Modifier
            .background(StageColors.controlFill, RoundedCornerShape(16.mpx))
            .padding(3.mpx)
            .focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(3.mpx),
    ) {
        options.forEachIndexed { index, option ->
            val chosen = index == selectedIndex
            StageSurface(
                onClick = { onSelect(index) },
                radius = 13.mpx,
                modifier = Modifier.height(46.mpx),
                contentModifier = if (chosen) Modifier.background(accent.accent.copy(alpha = 0.2f)) else Modifier,
                contentAlignment = Alignment.Center,
            ) { focused ->
                val color = if (chosen && !focused) accent.accent else LocalContentColor.current
                Row(
                    Modifier.padding(horizontal = 16.mpx),
                    horizontalArrangement = Arrangement.spacedBy(8.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    icons.getOrNull(index)?.let { OwnTVIcon(it, color, Modifier.size(18.mpx)) }
                    Text(option, color = color, style = stageText(16, 700), maxLines = 1)
                }
            }
        }
    }
}

/**
 * A poster card [width] × [height] whose art is [content]. It can show a [rating] badge, a
 * watch [progress] bar along the bottom and, with [showTitle], the [title] under the card; the
 * title is always the card's description for accessibility.
 */
@Composable
fun StagePoster(
    title: String,
    onClick: () -> Unit,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    rating: String? = null,
    onLongClick: (() -> Unit)? = null,
    showTitle: Boolean = false,
    progress: Float? = null,
    content: @Composable () -> Unit,
) {
    Column(Modifier.width(width), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
        StageSurface(
            onClick = onClick,
            radius = 14.mpx,
            modifier = modifier.size(width, height).semantics { contentDescription = title },
            focusStyle = StageFocus.POSTER,
            contentModifier = Modifier.background(stageStillBack),
            onLongClick = onLongClick,
        ) {
            Box(Modifier.fillMaxSize()) { content() }
            if (rating != null) {
                Text(
                    rating,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.mpx)
                        .background(StageColors.scrim, RoundedCornerShape(8.mpx))
                        .padding(horizontal = 8.mpx, vertical = 3.mpx),
                    color = StageColors.text,
                    style = stageText(14, 800),
                    maxLines = 1,
                )
            }
            if (progress != null) {
                StageProgress(
                    progress,
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(10.mpx),
                    playing = true,
                )
            }
        }
        if (showTitle) {
            Text(
                title,
                color = StageColors.itemText,
                style = stageText(17, 600),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
