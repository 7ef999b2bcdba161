/*
 * The small pieces the sports hub's cards and rows draw with: the hub's chips, the live mark, team
 * crests, and the texts for scores, times, days, clocks and league names.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import tv.own.owntv.R
import tv.own.owntv.core.sports.GuideSport
import tv.own.owntv.core.sports.SportsCatalog
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.Sport
import tv.own.owntv.core.sports.model.Team
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** A chip of the hub's rail: My teams, or one sport. */
sealed interface HubChip {
    data object MyTeams : HubChip

    data class One(val sport: Sport) : HubChip
}

/** The sport's label on its chip. */
internal fun Sport.upper(): String = name.replace('_', ' ').uppercase(Locale.ROOT)

internal fun isToday(epochMs: Long): Boolean =
    Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()

internal fun leagueName(m: Match): String = SportsCatalog.league(m.feed)?.name ?: m.feed

internal fun guideSportLabel(sport: GuideSport): String = sport.league.abbreviation ?: sport.league.name

/** A side's score as shown; a side without one shows 0. */
internal fun scoreText(sport: Sport, score: String?): String = score?.takeIf { it.isNotBlank() } ?: "0"

/** The time of day of [epochMs] in [zone]. */
internal fun timeText(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(Instant.ofEpochMilli(epochMs).atZone(zone))

/** "Today" for today's matches, otherwise the short weekday and date. */
@Composable
internal fun dayOf(epochMs: Long, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String? {
    val day = Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()
    return if (day == LocalDate.now(zone)) stringResource(R.string.content_epg_today)
    else DateTimeFormatter.ofPattern("EEE d MMM", locale).format(day)
}

/** The live clock, or the status when the service gives no clock. */
internal fun clockText(m: Match): String = m.clock ?: m.statusText

/** A red dot and [label], marking something live. */
@Composable
fun LiveMark(label: String, textSize: Float) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.mpx), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.mpx).background(LiveRed, CircleShape))
        Text(label, color = LiveRed, style = stageText(textSize, 800), maxLines = 1)
    }
}

/** The team's crest, or its abbreviation in a disc while there is none. */
@Composable
fun Crest(team: Team, size: Int) {
    Box(
        Modifier.size(size.mpx).clip(CircleShape).background(StageColors.controlFill),
        contentAlignment = Alignment.Center,
    ) {
        if (team.logoUrl.isNullOrBlank()) {
            Text((team.abbreviation ?: team.shortName).take(3), color = StageColors.body, style = stageText(size / 3, 800), maxLines = 1)
        } else {
            AsyncImage(team.logoUrl, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.size(size.mpx))
        }
    }
}

private val LiveRed = Color(0xFFFF4D4F)
