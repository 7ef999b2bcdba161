/*
 * Small non-focusable pieces of the stage: tags, chips, badges, key hints, progress bars and group
 * labels.
 */
package tv.own.owntv.ui.stage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** A provider tag ("HD", "4K", "DE"): small outlined text, in [tint] when given. */
@Composable
fun StageTag(tag: String, tint: Color? = null) {
    val color = tint ?: StageColors.muted
    Text(
        tag,
        modifier = Modifier
            .border(1.mpx, color.copy(alpha = 0.5f), RoundedCornerShape(6.mpx))
            .padding(horizontal = 7.mpx, vertical = 2.mpx),
        color = color,
        style = stageText(13, 700),
        maxLines = 1,
    )
}

/** A stream detail ("1080p", "H.264") on a dark chip, for use over video. */
@Composable
fun StageSpecChip(text: String) {
    Text(
        text,
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.mpx))
            .padding(horizontal = 10.mpx, vertical = 4.mpx),
        color = StageColors.text,
        style = stageText(14, 700),
        maxLines = 1,
    )
}

/** The red LIVE badge shown over live video. */
@Composable
fun StageLiveBadge(text: String) {
    Row(
        Modifier
            .background(Color(0xFFE5342F), RoundedCornerShape(8.mpx))
            .padding(horizontal = 10.mpx, vertical = 4.mpx),
        horizontalArrangement = Arrangement.spacedBy(6.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.mpx).background(Color.White, RoundedCornerShape(50)))
        Text(text.uppercase(), color = Color.White, style = stageText(14, 800, 0.08.em), maxLines = 1)
    }
}

/**
 * A strip of remote-key hints: each pair is a key (drawn as a keycap) and what it does, in text of
 * [textSize] mpx.
 */
@Composable
fun StageKeyHints(hints: List<Pair<String, String>>, modifier: Modifier = Modifier, textSize: Int = 15) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(22.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        hints.forEach { (key, action) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.mpx),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    key,
                    modifier = Modifier
                        .background(StageColors.controlFill, RoundedCornerShape(6.mpx))
                        .border(1.mpx, StageColors.hairline, RoundedCornerShape(6.mpx))
                        .padding(horizontal = 8.mpx, vertical = 2.mpx),
                    color = StageColors.text,
                    style = stageText(textSize, 700),
                    maxLines = 1,
                )
                Text(action, color = StageColors.muted, style = stageText(textSize, 500), maxLines = 1)
            }
        }
    }
}

/**
 * Which playlist an item comes from: a dot in the playlist's colour, its label and, when known,
 * its language.
 */
@Composable
fun StagePlaylistMark(mark: PlaylistMark) {
    val color = mark.shownColor
    Row(
        Modifier
            .background(color.copy(alpha = 0.16f), RoundedCornerShape(6.mpx))
            .padding(horizontal = 7.mpx, vertical = 2.mpx),
        horizontalArrangement = Arrangement.spacedBy(5.mpx),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.mpx).background(color, RoundedCornerShape(50)))
        val text = listOfNotNull(mark.label, mark.lang?.uppercase()).joinToString(" · ")
        Text(text, color = color, style = stageText(13, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A thin progress bar, [progress] from 0 to 1. A [playing] bar (something running now) is drawn
 * in the accent, others in the text colour.
 */
@Composable
fun StageProgress(progress: Float, modifier: Modifier = Modifier, playing: Boolean = false) {
    val fill = if (playing) stageAccent.accent else StageColors.text.copy(alpha = 0.8f)
    Box(
        modifier
            .height(4.mpx)
            .background(StageColors.ink.copy(alpha = 0.14f), RoundedCornerShape(50)),
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .background(fill, RoundedCornerShape(50)),
        )
    }
}

/**
 * The small spaced caps heading over a group of entries. In a [sheet] it lines up with the sheet
 * rows' inset.
 */
@Composable
fun StageGroupLabel(text: String, sheet: Boolean = false) {
    Text(
        text,
        modifier = Modifier.padding(
            start = if (sheet) 14.mpx else 16.mpx,
            top = if (sheet) 8.mpx else 16.mpx,
            end = 16.mpx,
            bottom = if (sheet) 8.mpx else 6.mpx,
        ),
        color = StageColors.dim,
        style = stageText(12.5f, 800, 0.13.em),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
