/*
 * Draws the Live TV screen's header and the channel rows under it for the stage layout. LiveHeader
 * puts a fixed title beside the current category, an optional back chevron and a pluralised
 * channel count. LiveStageRow lays out each channel in a fixed-height StageRow: an optional
 * number, the name with an optional playlist chip, a programme line shown only while the row is
 * focused, then the favourite mark, the resolution and an optional trailing slot. Focus, click and
 * long-click go straight to the caller's callbacks.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.tv.material3.Text
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.ProviderName
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.mpxSp
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * OpenType feature tag for tabular figures. It is applied to the channel number so every digit
 * takes the same width and numbers of different lengths line up in the right-aligned column.
 */
private val Tabular = "tnum"

// Keeps the focused item away from the viewport edges by a margin of up to half the spare space.
private val edgeScrollSpec: BringIntoViewSpec = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val room = size.coerceAtMost((containerSize - size).coerceAtLeast(0f) / 2f)
        val lead = offset - room
        val trailing = offset + size + room - containerSize
        return when {
            lead >= 0f && trailing <= 0f -> 0f
            lead < 0f || size > containerSize -> lead
            else -> trailing
        }
    }
}

/**
 * Header row: the large title on the left, with the category and the channel count beside it.
 */
@Composable
fun LiveHeader(category: String, count: Int, showChevron: Boolean, modifier: Modifier = Modifier) {
    // Bottom alignment sets the smaller category line level with the foot of the 46-size title,
    // not with its centre.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(22.mpx), verticalAlignment = Alignment.Bottom) {
        Text(
            text = stringResource(R.string.common_nav_live_tv),
            modifier = Modifier,
            color = StageColors.text,
            style = stageText(46, 800, (-1).mpxSp),
            textAlign = null,
            lineHeight = TextUnit.Unspecified,
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 1,
            minLines = 1,
        )
        // The 3-unit bottom padding lifts the category line slightly above the shared bottom edge.
        Row(modifier = Modifier.padding(bottom = 3.mpx), horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.CenterVertically) {
            if (showChevron) {
                OwnTVIcon(icon = OwnTVIcon.CHEVRON_LEFT, tint = StageColors.muted, modifier = Modifier.Companion.size(20.mpx))
            }
            // weight with fill = false lets the category take only the width it needs. It still
            // shrinks and ellipsizes when long, so the count after it stays visible.
            Text(
                text = category,
                modifier = Modifier.Companion.weight(1f, fill = false),
                color = stageAccent.accent,
                style = stageText(20, 700),
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 1,
                minLines = 1,
            )
            // count is passed twice: first to choose the plural form, then as the format argument
            // shown in the text. For example, a count of 1 selects the singular form.
            Text(
                text = "· " + pluralStringResource(R.plurals.content_live_channel_count, count, count),
                modifier = Modifier,
                color = StageColors.muted,
                style = stageText(20, 500),
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 1,
                minLines = 1,
            )
        }
    }
}

/**
 * Renders one channel entry whose controls all sit inside the StageRow slot. The slot's focused
 * flag drives the chip selection and the programme line.
 */
@Composable
fun LiveStageRow(
    channel: ChannelEntity,
    name: ProviderName,
    now: XtEpgEntry?,
    nowTitle: String?,
    isFavorite: Boolean,
    showNumber: Boolean,
    mark: PlaylistMark?,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Read the clock once per composed row.
    val currentProgramme = now.currentLiveProgramme(System.currentTimeMillis())
    StageRow(
        onClick = onClick,
        height = 84.mpx,
        modifier = modifier.fillMaxWidth().onFocusChanged { if (it.hasFocus) onFocus() },
        onLongClick = onLongClick,
    ) { focused ->
        if (showNumber) {
            // A fixed 62-unit, end-aligned column keeps the numbers right-aligned across rows.
            Text(
                text = channel.number.toString(),
                modifier = Modifier.padding(start = 8.mpx).width(62.mpx),
                color = StageColors.faint,
                style = stageText(21, 600, 1.mpxSp).copy(fontFeatureSettings = Tabular),
                textAlign = TextAlign.End,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 1,
                minLines = 1,
            )
        } else {
            // Without numbers, a 20-unit gap keeps the name off the row's left edge.
            Spacer(modifier = Modifier.width(20.mpx))
        }
        // weight(1f) gives the text column all the space left between the number and the trailing
        // icons.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.mpx), verticalAlignment = Alignment.CenterVertically) {
                // The name's weight pushes the playlist chip to the end of the line, so long names
                // ellipsize before reaching the chip.
                Text(
                    text = name.name,
                    modifier = Modifier.weight(1f),
                    color = StageColors.text,
                    style = stageText(22, 700),
                    textAlign = null,
                    lineHeight = TextUnit.Unspecified,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                    maxLines = 1,
                    minLines = 1,
                )
                // The chip appears only when mark is non-null, and it is drawn selected while the
                // row is focused.
                mark?.let { PlaylistChip(label = it.label, lang = it.lang, colorValue = it.colorValue, selected = focused) }
            }
            // The subtitle appears only on the focused row and only when currentProgramme is
            // non-null. The text shown is nowTitle, not currentProgramme, and it falls back to
            // empty text when nowTitle is null.
            if (focused) {
                currentProgramme?.let {
                    Text(
                        text = nowTitle.orEmpty(),
                        modifier = Modifier,
                        color = StageColors.muted,
                        style = stageText(16, 500),
                        textAlign = null,
                        lineHeight = TextUnit.Unspecified,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = true,
                        maxLines = 1,
                        minLines = 1,
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.CenterVertically) {
            // When the channel is not a favourite, an empty Box takes the heart's place, so the
            // 12-unit spacing still comes before the resolution text.
            if (isFavorite) {
                OwnTVIcon(icon = OwnTVIcon.HEART_FILLED, tint = StageColors.like, modifier = Modifier.Companion.size(20.mpx))
            } else {
                Box(modifier = Modifier)
            }
            // Shows empty text when the channel has no resolution.
            Text(
                text = channel.resolution.orEmpty(),
                modifier = Modifier,
                color = StageColors.faint,
                style = stageText(20, 500),
                textAlign = null,
                lineHeight = TextUnit.Unspecified,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                maxLines = 1,
                minLines = 1,
            )
            // Optional content from the caller, placed last, after the resolution.
            trailing?.invoke()
        }
    }
}
