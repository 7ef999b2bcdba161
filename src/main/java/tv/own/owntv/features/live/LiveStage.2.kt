/*
 * Draws one live-channel row inside a caller's Row: an optional channel number, a logo plate, a
 * column with the name, programme line and progress bar, then trailing items. The focused flag
 * only switches colours between the focused and normal palettes. Programme details come from
 * currentProgramme while now is set, and from nowTitle otherwise. The middle column takes weight
 * 1f, so it fills the space left over and the trailing items stay at the row's end.
 */
package tv.own.owntv.features.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.tv.material3.Text
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.epg.getDisplayLogoUrl
import tv.own.owntv.core.live.ProviderName
import tv.own.owntv.core.parser.XtEpgEntry
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.features.home.timeLeftText
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.stage.StagePlaylistMark
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.ui.theme.stageTone

// Font feature settings for tabular (fixed-width) digits in the channel number column.
private val Tabular = "tnum"

// Content of one channel row inside the stage row: number, logo, name, programme line and
// trailing items.
@Composable
private fun RowScope.LiveChannelRow(
    channel: ChannelEntity,
    name: ProviderName,
    now: XtEpgEntry?,
    currentProgramme: XtEpgEntry?,
    nowTitle: String?,
    showNumber: Boolean,
    isFavorite: Boolean,
    mark: PlaylistMark?,
    focused: Boolean,
    trailing: (@Composable () -> Unit)? = null,
) {
    // ── number ──────────────────────────────────────────────────────────
    if (showNumber) {
        // A null number still renders an empty 50.mpx cell, so logos line up with numbered rows.
        // End alignment plus tabular digits keeps numbers like 7 and 107 flush right.
        Text(channel.number?.toString() ?: "", modifier = Modifier.width(50.mpx), color = if (focused) stageTone(Color(0xFFE6F2EE), StageColors.fxLine) else StageColors.dim, overflow = TextOverflow.Ellipsis, maxLines = 1, style = stageText(20,600).copy(fontFeatureSettings = Tabular, textAlign = TextAlign.End))
    }

    // ── small logo ──────────────────────────────────────────────────────
    LivePlate(getDisplayLogoUrl(channel), 76.mpx, 54.mpx)

    // ── name + programme ────────────────────────────────────────────────
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Truncated to one line so a long name cannot push the trailing items out of the row.
        Text(name.name, color = if (focused) StageColors.fxText else StageColors.text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = stageText(22,700))

        // When now is non-null but currentProgramme is null, title is null and no programme line
        // appears, even if nowTitle is set. nowTitle is used only when now is null.
        val title = if (now != null) currentProgramme?.title else nowTitle
        if (title != null) {
            // Time left comes only from currentProgramme, so a title taken from nowTitle never
            // gets a time suffix.
            val timeLeft = currentProgramme?.let { timeLeftText(minutesLeft(it)) }
            Spacer(Modifier.height(2.mpx))
            Text(buildAnnotatedString {
                append(title)
                // The " · time" suffix uses the title's base colour at 60% alpha, so it reads as
                // secondary within the same single line.
                if (timeLeft != null) withStyle(SpanStyle(color = (if (focused) StageColors.fxLine else StageColors.muted).copy(alpha = 0.60f))) { append(" · $timeLeft") }
            }, color = if (focused) StageColors.fxLine else StageColors.muted, overflow = TextOverflow.Ellipsis, maxLines = 1, style = stageText(17, 400))
        }
        // Progress bar under the programme
        if (currentProgramme != null) {
            // The bar depends only on currentProgramme, not on title, so it can appear even when
            // the programme has no title.
            Spacer(Modifier.height(8.mpx))
            StageProgress(progress = progressOf(currentProgramme), modifier = Modifier.width(300.mpx), playing = true)
        }
    }

    // ── tags ───────────────────────────────────────────────────────────
    if (trailing != null) {
        // A supplied trailing slot replaces the whole default group of tags and icons.
        trailing()
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.mpx), verticalAlignment = Alignment.CenterVertically) {
            // Defaults are drawn in a fixed order: provider tags, catch-up icon, favourite icon,
            // then playlist mark, each shown only when its condition holds.
            name.tags.forEach { StageTag(it) }
            if (channel.catchup) OwnTVIcon(OwnTVIcon.REWIND, StageColors.dim, modifier = Modifier.size(22.mpx))
            if (isFavorite) OwnTVIcon(OwnTVIcon.FAVORITE, color = stageAccent.accent, modifier = Modifier.size(22.mpx), filled = true)
            if (mark != null) StagePlaylistMark(mark)
        }
    }
}
